package com.motorola.dtv.tool;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.motorola.dtv.R;

/**
 * Hosts the debug tool pages (tuner, TS files, NCL files). It has no launcher entry and is
 * started only by an explicit intent.
 */
public class DebugToolActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_tool);
        ViewPager pager = findViewById(R.id.debug_tool_pager);
        pager.setAdapter(new DebugToolPagerAdapter(getSupportFragmentManager()));
    }
}
