package com.motorola.dtv.ginga.manager;

import com.motorola.dtv.ginga.enums.RemoteKeyEnum;
import com.motorola.dtv.ginga.event.SelectionEvent;
import com.motorola.dtv.ginga.model.NCLDescriptor;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;
import com.motorola.dtv.ginga.player.IFramedPlayer;

/**
 * The Class SelectionManager.
 */
public class SelectionManager {

	/** The instance. */
	private static SelectionManager instance = new SelectionManager();

	/**
	 * Captured once, when the instance is built. The static instance is built at class
	 * initialisation, so the base view must already be set by then.
	 */
	private int screenWidth;

	/**
	 * Must be set through setFocusManager before any selection event arrives.
	 */
	FocusManager focusManager;

	/**
	 * Instantiates a new selection manager.
	 * 
	 */
	private SelectionManager() {

		this.screenWidth = LayoutManager.getInstance().getGingaBaseView()
				.getWidth();
	}

	/**
	 * Gets the single instance of SelectionManager.
	 * 
	 * @return single instance of SelectionManager
	 */
	static public SelectionManager getInstance() {
		return instance;
	}

	/**
	 * Sets the focus manager.
	 * 
	 * @param focusManager
	 *            the new focus manager
	 */
	public void setFocusManager(FocusManager focusManager) {
		this.focusManager = focusManager;
	}

	/**
	 * Selection to component, selects the current focused descriptor: changes
	 * its source to the focusSelSrc attribute and the border to selected mode.
	 * 
	 * @param event
	 *            the event
	 * @throws GingaException
	 */
	public void selectionToComponent(SelectionEvent event)
			throws GingaException {

		// Only ENTER selects. Other buttons are ignored.
		if (event.getButton().equals(RemoteKeyEnum.ENTER)) {
			NCLDescriptor descriptor = this.focusManager.getCurrentComponent();
			IFramedPlayer player = this.focusManager
					.getCurrentComponentPlayer();

			// The source is switched first, then the border. A null focusSelSrc is passed on as it
			// is.
			player.changeSrc(descriptor.getFocusSelSrc(),
					descriptor.getComputedBorderWidth(this.screenWidth));
			this.focusManager.changeCurrentBorderSel();
		}
	}

	/**
	 * The new instance has no focus manager and re-reads the base view width.
	 */
	public void dispose() {
		instance = new SelectionManager();
	}
}
