/*
 * Lists every file under external storage whose name contains .ncl, offers spinners for a channel
 * number and a resolution id, and launches NCLOfflineActivity for the tapped file. The scan fills
 * mMyList before the list adapter is built over it, so a list position indexes mMyList directly in
 * onItemClick. When the intent is built, spinner positions are converted back to a channel number
 * and a GingaResolution id.
 */
package com.motorola.dtv.tool.ginga;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.motorola.dtv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NCLListFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final int FIRST_CHANNEL = 7;
	private static final int LAST_CHANNEL = 69;
	private static final int DEFAULT_CHANNEL = 28;
	private static final String NCL_EXTENSION = ".ncl";
	private ListView mNCLList;
	private List<File> mMyList;
	private Spinner mSpnChannel;
	private Spinner mSpnResolution;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ncl_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A fresh list is made on each call, and the scan below runs synchronously on this thread
		// before any view is bound.
		mMyList = new ArrayList<File>();
		String extstoragedir = Environment.getExternalStorageDirectory()
				.toString()
				+ "/";
		File folder = new File(extstoragedir);

		getAllTsFiles(folder);

		View view = getView();
		
		if (view != null) {
			mNCLList = (ListView)view.findViewById(R.id.lv_ncl_list);
			mNCLList.setAdapter(new ArrayAdapter<File>(getActivity(),
					android.R.layout.simple_list_item_1, mMyList));
			mNCLList.setOnItemClickListener(this);
			
			mSpnChannel = (Spinner)view.findViewById(R.id.spn_channel_number);
			ArrayAdapter<String> channelAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
			// Adds 63 entries, "07" to "69"; position p stands for channel p + 7, so the default
			// of 28 selects position 21.
			for (int i = FIRST_CHANNEL; i <= LAST_CHANNEL; i++ ) {
				channelAdapter.add(String.format(Locale.ENGLISH, "%02d",i));
			}
			channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpnChannel.setAdapter(channelAdapter);
			mSpnChannel.setSelection(DEFAULT_CHANNEL - FIRST_CHANNEL);
			
			mSpnResolution = (Spinner)view.findViewById(R.id.spn_app_resolution);
			ArrayAdapter<String> resolutionAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
			// Entries are added in id order, so a spinner position equals the id that getRes
			// takes; values() has 16 constants, so ids 13 to 15 all show RESERVED.
			for (int i = 0; i < GingaResolution.values().length; i++) {
				resolutionAdapter.add(GingaResolution.getRes(i).description);
			}
			resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpnResolution.setAdapter(resolutionAdapter);
		}
	}

	/**
	 * Recursive walk; listFiles returns null for unreadable paths or non-directories, which ends
	 * that branch. The match is a substring test, so a name like a.ncl.bak is also added.
	 */
	private void getAllTsFiles(File dir) {
		File listFile[] = dir.listFiles();
		if (listFile != null) {
			for (File file : listFile) {
				if (file != null) {
					if (file.isDirectory()) {
						getAllTsFiles(file);
					} else {
						if (file.getName().toLowerCase(Locale.US).contains(NCL_EXTENSION)) {
							mMyList.add(file);
						}
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(getActivity(), NCLOfflineActivity.class);
		String name = mMyList.get(position).getName();
		i.putExtra(NCLOfflineActivity.INITIAL_NCL, name);
		String fullPath = mMyList.get(position).getPath();
		// The base path is the full path minus the file name and keeps the trailing separator,
		// e.g. /a/b/main.ncl gives /a/b/.
		i.putExtra(NCLOfflineActivity.NCL_BASE_PATH, fullPath.substring(0, fullPath.length() - name.length()));
		i.putExtra(NCLOfflineActivity.CHANNEL_NUMBER, mSpnChannel.getSelectedItemPosition() + FIRST_CHANNEL);
		i.putExtra(NCLOfflineActivity.RESOLUTION_ID, mSpnResolution.getSelectedItemPosition());
		startActivity(i);
	}
}
