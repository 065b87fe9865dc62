package com.motorola.dtv.ginga.manager;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.motorola.dtv.ginga.enums.ColorsEnum;
import com.motorola.dtv.ginga.enums.RemoteKeyEnum;
import com.motorola.dtv.ginga.event.FocusEvent;
import com.motorola.dtv.ginga.listener.IExecutionListener;
import com.motorola.dtv.ginga.model.NCLDescriptor;
import com.motorola.dtv.ginga.model.NCLDescriptorBase;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;
import com.motorola.dtv.ginga.player.IFramedPlayer;
import com.motorola.dtv.ginga.player.ImagePlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * The Class FocusManager.
 */
public class FocusManager implements IExecutionListener {

	/** The instance. */
	private static FocusManager instance = new FocusManager();

	/** The current component. */
	private NCLDescriptor currentComponent;

	/** The first focused descriptor. */
	private NCLDescriptor firstFocused;

	/** The document stopped. */
	private boolean documentStopped = false;

	/** The players. */
	private PlayerManager players;

	/**
	 * Keyed by the parsed focus index. If two descriptors share an index, the later one replaces
	 * the earlier one.
	 */
	private HashMap<Integer, NCLDescriptor> mapDescriptor;

	/** The smaller index verified. */
	private Integer smallerIndexVerified;

	/**
	 * DEFAULT_ALPHA is the border alpha used when the descriptor sets no transparency. It is also
	 * the fixed alpha of the selection border.
	 */
	private static final float DEFAULT_ALPHA = 1.0F;
	/**
	 * CANCEL_ALPHA is 0, the same value as View.VISIBLE. transitionFocus compares a visibility
	 * against it, so that test passes only for a visible target frame.
	 */
	private static final int CANCEL_ALPHA = 0;
	/**
	 * -1 marks "no focus index seen yet" in setDescriptorBase.
	 */
	private static final int FIRST_FOCUS_EMPTY = -1;
	private static final int NEXT_INDEX_EMPTY = -1;
	private static final int CANCEL_PADDING = 0;

	/**
	 * Keyed by descriptor id, not by focus index. listAllVisibles rebuilds it, and stop events
	 * remove entries from it.
	 */
	private HashMap<String, NCLDescriptor> mapVisibles = new HashMap<String, NCLDescriptor>();

	/**
	 * Instantiates a new focus manager and inits the players.
	 */
	private FocusManager() {
		mapDescriptor = new HashMap<Integer, NCLDescriptor>();
		players = PlayerManager.getInstance();
		// Starts at -1 so that the first real smallest index always counts as a change.
		smallerIndexVerified = -1;
	}

	/**
	 * Gets the single instance of FocusManager.
	 * 
	 * @return single instance of FocusManager
	 */
	static public FocusManager getInstance() {
		return instance;
	}

	/**
	 * Gets the smaller index verified.
	 * 
	 * @return the smaller index verified
	 */
	private Integer getSmallerIndexVerified() {
		return this.smallerIndexVerified;
	}

	/**
	 * Sets the smaller index verified. Compares that with smaller verified
	 * index and tries to transition the focus in this event.
	 * 
	 * @param smallerIndexVerified
	 *            the new smaller index verified
	 * @throws GingaException
	 */
	private void setSmallerIndexVerified(Integer smallerIndexVerified)
			throws GingaException {
		// A null argument changes nothing. So does any call after update() has set
		// documentStopped.
		if (!this.documentStopped && smallerIndexVerified != null) {

			// If the smallest visible index is the same as last time, focus stays put. Repeated
			// checks therefore do not redraw the border.
			if (!this.smallerIndexVerified.equals(smallerIndexVerified)) {
				// update list of visible components
				listAllVisibles();
				Integer smallerIndex = smallerIndexVerified;
				String firstKey;
				NCLDescriptor descriptor;
				this.smallerIndexVerified = smallerIndex;

				descriptor = this.mapDescriptor.get(smallerIndex);

				if (descriptor != null) {
					firstKey = descriptor.getId();

					NCLDescriptor oldFocus = getCurrentComponent();
					// The descriptor is taken from the visible map by id, so only a currently
					// visible descriptor becomes current here.
					descriptor = this.mapVisibles.get(firstKey);
					setCurrentComponent(descriptor);
					changeFocus(oldFocus, descriptor);

				}
			}
		}
	}

	/**
	 * Gets the current focus index, convert to int.
	 * 
	 * @return the current index
	 */
	private int getCurrentIndex() {
		// Focus indexes are held as strings. A non-numeric value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(this.currentComponent.getFocusIndex());
	}

	/**
	 * Gets the current component.
	 * 
	 * @return The current focused descriptor
	 */
	public NCLDescriptor getCurrentComponent() {
		return this.currentComponent;
	}

	/**
	 * Gets the current IPlayer.
	 * 
	 * @return The player of the current component
	 */
	public IFramedPlayer getCurrentComponentPlayer() {
		// The player is looked up by descriptor id. A current component must already be set.
		return players.getPlayerByNodeId(getCurrentComponent().getId());

	}

	/**
	 * Sets the current focused descriptor.
	 * 
	 * @param focusIndex
	 *            The new current focused descriptor
	 */
	private void setCurrentComponent(NCLDescriptor focusIndex) {
		this.currentComponent = focusIndex;
	}

	/**
	 * Gives null when no descriptor has that index, for example -1.
	 */
	private void setFirstFocus(int index) {
		this.firstFocused = this.mapDescriptor.get(index);
	}

	/**
	 * Maps the descriptors of the document by focus index and sets the first
	 * focused descriptor.
	 * */
	public void setDescriptorBase() {
		// Tracks the smallest focus index seen so far. For indexes 3, 1, 2 it ends at 1.
		int firstElem = FIRST_FOCUS_EMPTY;
		int focusIndex = FIRST_FOCUS_EMPTY;
		NCLDescriptor descriptor = null;
		for (NCLDescriptor desc : NCLDescriptorBase.getInstance()
				.getDescriptors()) {

			descriptor = desc;

			// Descriptors without a focus index are never mapped, so they can never take focus.
			if (descriptor.getFocusIndex() != null) {
				focusIndex = Integer.parseInt(descriptor.getFocusIndex());

				if (firstElem != FIRST_FOCUS_EMPTY) {
					if (firstElem > focusIndex) {
						firstElem = focusIndex;
						setFirstFocus(focusIndex);
					}
				} else {
					firstElem = focusIndex;
				}

				// The map is not cleared between calls. Entries from earlier calls stay until a
				// new instance is made.
				this.mapDescriptor.put(focusIndex, descriptor);
			}
			// This runs on every pass, so firstFocused ends as the descriptor at the smallest
			// index. It is null when no descriptor has an index.
			setFirstFocus(firstElem);
		}
	}

	/**
	 * Returns a View visibility constant. It returns -1 when the index, its player or its frame
	 * layout cannot be resolved.
	 */
	private int getComponentVisibility(int index) {
		try {
			return this.players
					.getPlayerByNodeId(this.mapDescriptor.get(index).getId())
					.getFrameLayout().getVisibility();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Transition focus.
	 * 
	 * @param event
	 *            the event
	 * @throws GingaException
	 */
	public void transitionFocus(FocusEvent event) throws GingaException {
		// Any key other than the four cursor keys leaves this at -1, and the focus does not move.
		int nextIndex = FIRST_FOCUS_EMPTY;
		if (getCurrentComponent() != null) {
			if (event.getDirection().getValue()
					.equals(RemoteKeyEnum.CURSOR_UP.getValue())) {
				if (getCurrentComponent().getMoveUp() != null) {
					nextIndex = Integer.parseInt(getCurrentComponent()
							.getMoveUp());
				} else {
					nextIndex = NEXT_INDEX_EMPTY;
				}
			} else if (event.getDirection().getValue()
					.equals(RemoteKeyEnum.CURSOR_RIGHT.getValue())) {
				if (getCurrentComponent().getMoveRight() != null) {
					nextIndex = Integer.parseInt(getCurrentComponent()
							.getMoveRight());
				} else {
					nextIndex = NEXT_INDEX_EMPTY;
				}
			} else if (event.getDirection().getValue()
					.equals(RemoteKeyEnum.CURSOR_DOWN.getValue())) {
				if (getCurrentComponent().getMoveDown() != null) {
					nextIndex = Integer.parseInt(getCurrentComponent()
							.getMoveDown());
				} else {
					nextIndex = NEXT_INDEX_EMPTY;
				}

			} else if (event.getDirection().getValue()
					.equals(RemoteKeyEnum.CURSOR_LEFT.getValue())) {
				if (getCurrentComponent().getMoveLeft() != null) {
					nextIndex = Integer.parseInt(getCurrentComponent()
							.getMoveLeft());
				} else {
					nextIndex = NEXT_INDEX_EMPTY;
				}
			}

			// An index with no player yields -1, which never equals CANCEL_ALPHA, so focus stays
			// on the current component.
			int value = getComponentVisibility(nextIndex);
			if (nextIndex != NEXT_INDEX_EMPTY && value == CANCEL_ALPHA) {

				NCLDescriptor oldFocus = getCurrentComponent();
				NCLDescriptor descriptor = this.mapDescriptor.get(nextIndex);

				setCurrentComponent(descriptor);

				changeFocus(oldFocus, descriptor);

			}
		}

	}

	/**
	 * Execute first focused.
	 * 
	 * @return false when nothing could take the focus yet
	 * @throws GingaException
	 */
	public boolean executeFirstFocused() throws GingaException {
		// An existing current component is kept. firstFocused is used only when nothing is focused
		// yet.
		setDescriptorBase();
		listAllVisibles();
		if (getCurrentComponent() == null && this.firstFocused != null) {
			setCurrentComponent(this.firstFocused);
		}
		// No descriptor has a focusIndex, or the focused media has no player yet.
		if (this.currentComponent == null
				|| this.players.getPlayerByNodeId(this.currentComponent.getId()) == null) {
			return false;
		}
		// the current descriptor gets the focus
		changeFocus(null, this.currentComponent);
		return true;
	}

	/**
	 * List all the visible descriptors.
	 * 
	 * */
	private void listAllVisibles() {
		// Rebuilt from scratch. Only descriptors whose player frame is VISIBLE right now are
		// listed.
		this.mapVisibles.clear();

		Iterator<Integer> entries = this.mapDescriptor.keySet().iterator();
		int key;
		IFramedPlayer frameLayout;
		for (; entries.hasNext();) {
			key = (Integer) entries.next();
			frameLayout = this.players.getPlayerByNodeId(this.mapDescriptor
					.get(key).getId());
			if (frameLayout != null
					&& frameLayout.getFrameLayout().getVisibility() == FrameLayout.VISIBLE)
			{
				this.mapVisibles.put(this.mapDescriptor.get(key).getId(),
						this.mapDescriptor.get(key));
			}
		}
	}

	/**
	 * Changes the focus from the old focused descriptor to the new focused
	 * descriptor, applying the attributes at the NCL Document.
	 * 
	 * */
	private void changeFocus(NCLDescriptor oldFocus, NCLDescriptor descriptor)
			throws GingaException {

		// The old border is cleared before the new one is drawn, so at most one component shows a
		// focus border. On the first focus there is no old component to clear.
		if (oldFocus != null) {
			// get player
			IFramedPlayer playerold = this.players
					.getPlayerByNodeId(oldFocus.getId());

			// remove border
			playerold.setFocus(false, CANCEL_PADDING, CANCEL_PADDING,
					CANCEL_ALPHA);

			singleFocusSetting(descriptor);

		} else {
			singleFocusSetting(descriptor);
		}
	}

	/**
	 * Focus setting method
	 * 
	 * @param descriptor
	 * @throws GingaException
	 */
	private void singleFocusSetting(NCLDescriptor descriptor)
			throws GingaException {
		IFramedPlayer player;
		View view = LayoutManager.getInstance().getGingaBaseView();

		// Border widths are computed against the current width of the base view.
		int width = view.getWidth();

		player = this.players.getPlayerByNodeId(descriptor.getId());

		String color = descriptor.getFocusBorderColor();
		// With no focus border color, 0 is passed, which is fully transparent ARGB.
		int colorconv = 0;
		if (color != null) {
			// Locale.US keeps the upper-casing independent of the device locale. Color.parseColor
			// throws IllegalArgumentException for strings it does not recognise.
			color = color.toUpperCase(Locale.US);
			// Android reads "green" as lime, so the NCL green is taken from ColorsEnum.
			colorconv = Color.parseColor(color.equals("GREEN") ? ColorsEnum.GREEN.getValue() : color);
		}

		float transparency = DEFAULT_ALPHA;
		if (descriptor.isTransparencySeted()) {
			transparency = descriptor.getFocusBorderTransparency();
		}
		// An image player is given the descriptor before the focus and source are applied.
		if (player instanceof ImagePlayer) {
			((ImagePlayer) player).setCurrentElement(descriptor);
		}
		player.setFocus(true, descriptor.getComputedBorderWidth(width),
				colorconv, transparency);

		// With no focusSrc, null is passed on.
		if (isFocusSrc(descriptor)) {
			player.changeSrc(descriptor.getFocusSrc(),
					descriptor.getComputedBorderWidth(width));
		} else {
			player.changeSrc(null, descriptor.getComputedBorderWidth(width));
		}

	}

	/**
	 * Checks if is focus source.
	 * 
	 * @param descriptor
	 *            the descriptor
	 * @return true, if is focus source
	 */
	private boolean isFocusSrc(NCLDescriptor descriptor) {
		if (descriptor.getFocusSrc() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Changes the focus border to the selection border.
	 * 
	 * @throws GingaException
	 * */
	public void changeCurrentBorderSel() throws GingaException {
		IFramedPlayer player;
		View view = LayoutManager.getInstance().getGingaBaseView();

		int width = view.getWidth();

		int color;
		NCLDescriptor currentDescriptor = getCurrentComponent();
		player = getCurrentComponentPlayer();
		// Without a selection border color the method returns early and the focus border stays as
		// it is.
		if (currentDescriptor.getSelBorderColor() != null) {
			String selColor = currentDescriptor.getSelBorderColor()
					.toUpperCase(Locale.US);
			color = Color.parseColor(selColor.equals("GREEN") ? ColorsEnum.GREEN.getValue() : selColor);
		} else {
			return;
		}

		player.setFocus(true,
				currentDescriptor.getComputedBorderWidth(width), color,
				DEFAULT_ALPHA);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.motorola.dtv.ginga.listener.IExecutionListener#eventStarted(com.motorola
	 * .dtv.ginga.model.NCLNode)
	 */
	@Override
	public void eventStarted(NCLNode node) {
		/*
		 * empty method, must be overridden if needed.
		 */
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.motorola.dtv.ginga.listener.IExecutionListener#eventPaused(com.motorola
	 * .dtv.ginga.model.NCLNode)
	 */
	@Override
	public void eventPaused(NCLNode node) {
		/*
		 * empty method, must be overridden if needed.
		 */
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.motorola.dtv.ginga.listener.IExecutionListener#eventResumed(com.motorola
	 * .dtv.ginga.model.NCLNode)
	 */
	@Override
	public void eventResumed(NCLNode node) {
		/*
		 * empty method, must be overridden if needed.
		 */
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.motorola.dtv.ginga.listener.IExecutionListener#eventAborted(com.motorola
	 * .dtv.ginga.model.NCLNode)
	 */
	@Override
	public void eventAborted(NCLNode node) {
		/*
		 * empty method, must be overridden if needed.
		 */
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.motorola.dtv.ginga.listener.IExecutionListener#eventStopped(com.motorola
	 * .dtv.ginga.model.NCLNode)
	 */
	@Override
	public void eventStopped(NCLNode node) throws GingaException {

		// Uses the same monitor as isCurrentVisible and findFocus.
		synchronized (this) {
			PlayerManager manager = PlayerManager.getInstance();

			// Stop events carry a media id, while mapVisibles is keyed by descriptor id, so the id
			// is translated first.
			String mediaId = manager.mediaToDescriptor(node.getId());

			this.mapVisibles.remove(mediaId);

			// isCurrentVisible needs a current component. Focus moves only when the current one is
			// no longer visible.
			if (this.currentComponent != null && !isCurrentVisible()) {
				findFocus();
			}
		}
	}

	/**
	 * eventStartNotification method.
	 */
	public void eventStartNotification() throws GingaException {

		if (!this.documentStopped) {
			setSmallerIndexVerified(null);
			this.documentStopped = false;

		}
		// Focus is re-checked on every start. It moves only if the smallest visible index has
		// changed.
		verifySmallerIndex();
	}

	/**
	 * eventStopNotification method.
	 * 
	 * @param node
	 *            the stopped node
	 */
	public void eventStopNotification(NCLNode node) throws GingaException {

		synchronized (this) {
			PlayerManager manager = PlayerManager.getInstance();

			String mediaId = manager.mediaToDescriptor(node.getId());

			this.mapVisibles.remove(mediaId);

			// Nothing holds the focus when no descriptor has a focusIndex.
			if (this.currentComponent != null && !isCurrentVisible()) {
				findFocus();
			}
			// After the refocus, the smallest-index check may move the focus again.
			verifySmallerIndex();
		}

	}

	/**
	 * Checks if is currently visible the focused component, uses the focus
	 * index to do it.
	 * 
	 * @return true, if is current visible
	 */
	public synchronized boolean isCurrentVisible() {

		int focusIndex = Integer.parseInt(this.currentComponent.getFocusIndex());

		if (getComponentVisibility(focusIndex) == FrameLayout.VISIBLE) {
			return true;
		}
		return false;
	}

	/**
	 * Finds the visible descriptor with the smallest focus index and moves the
	 * focus to it.
	 * 
	 * @throws GingaException
	 */

	public synchronized void findFocus() throws GingaException {

		Iterator<String> entries;
		NCLDescriptor descriptor;
		Integer currentValue;
		Integer smallestValue = null;
		String smallestKey = null;

		// When the visible map is empty, live frame visibility is scanned instead. With visible
		// indexes 4, 2 and 7, focus goes to 2.
		if (this.mapVisibles.keySet().size() > 0) {
			entries = this.mapVisibles.keySet().iterator();
		} else {
			// if no descriptor is listed as visible, get the smallest visible index
			for (int aux : this.mapDescriptor.keySet()) {

				if (getComponentVisibility(aux) == FrameLayout.VISIBLE) {
					currentValue = Integer.parseInt(this.mapDescriptor.get(aux)
							.getFocusIndex());

					if (smallestValue == null) {
						smallestValue = currentValue;

					} else if (smallestValue > currentValue) {
						smallestValue = currentValue;

					}
				}
			}

			if (smallestValue == null) {
				return;
			}
			// change descriptors
			NCLDescriptor oldFocus = getCurrentComponent();
			setCurrentComponent(this.mapDescriptor.get(smallestValue));
			changeFocus(oldFocus, this.mapDescriptor.get(smallestValue));
			return;
		}

		String key;
		// Picks the visible descriptor with the smallest focus index.
		while (entries.hasNext()) {
			key = (String) entries.next();
			descriptor = this.mapVisibles.get(key);
			String DescId = this.mapVisibles.get(key).getId();
			currentValue = Integer.parseInt(descriptor.getFocusIndex());
			if (smallestKey == null) {
				smallestValue = currentValue;
				smallestKey = DescId;
			} else {
				if (smallestValue > currentValue) {
					smallestValue = currentValue;
					smallestKey = DescId;

				}
			}

		}

		// change descriptors
		NCLDescriptor oldFocus = getCurrentComponent();
		setCurrentComponent(this.mapVisibles.get(smallestKey));
		changeFocus(oldFocus, this.mapVisibles.get(smallestKey));
	}

	private void verifySmallerIndex() throws GingaException {
		// The map is rebuilt first so that descriptors added since the last call are included.
		this.setDescriptorBase();

		Integer smallerIndex = null;
		Integer currentValue;

		for (int aux : this.mapDescriptor.keySet()) {
			if (getComponentVisibility(aux) == FrameLayout.VISIBLE) {
				currentValue = Integer.parseInt(this.mapDescriptor.get(aux)
						.getFocusIndex());
				if (smallerIndex == null) {
					smallerIndex = currentValue;
				} else {
					if (smallerIndex > currentValue) {
						smallerIndex = currentValue;
					}
				}
			}
		}
		// null, meaning nothing is visible, leaves the focus unchanged.
		this.setSmallerIndexVerified(smallerIndex);
		return;
	}

	/**
	 * Only the static instance is replaced. References obtained earlier, such as the one held by
	 * SelectionManager, keep the old object.
	 */
	public static void dispose() {
		instance = new FocusManager();
	}

	public void update() {
		setCurrentComponent(null);
		// Blocks setSmallerIndexVerified from now on. Within this class only a new instance clears
		// the flag.
		this.documentStopped = true;
		// Re-read because PlayerManager.dispose replaces its singleton.
		this.players = PlayerManager.getInstance();
	}

	public static FocusManager refresh() {
		// Returns a fresh instance without making it the one getInstance returns.
		return new FocusManager();
	}

}
