package com.motorola.dtv.ginga.formatter;

import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.motorola.dtv.ginga.Ginga;
import com.motorola.dtv.ginga.GingaAppInfo;
import com.motorola.dtv.ginga.enums.ActionTypeEnum;
import com.motorola.dtv.ginga.enums.EventOriginEnum;
import com.motorola.dtv.ginga.event.NCLEvent;
import com.motorola.dtv.ginga.event.NCLEventBase;
import com.motorola.dtv.ginga.handler.PrivateBaseHandler;
import com.motorola.dtv.ginga.lua.manager.LuaManager;
import com.motorola.dtv.ginga.manager.FocusManager;
import com.motorola.dtv.ginga.manager.LayoutManager;
import com.motorola.dtv.ginga.manager.PlayerManager;
import com.motorola.dtv.ginga.manager.RulesManager;
import com.motorola.dtv.ginga.manager.SelectionManager;
import com.motorola.dtv.ginga.manager.SettingsManager;
import com.motorola.dtv.ginga.model.NCLAssessmentStatement;
import com.motorola.dtv.ginga.model.NCLBindRule;
import com.motorola.dtv.ginga.model.NCLCompositeRule;
import com.motorola.dtv.ginga.model.NCLCompoundAction;
import com.motorola.dtv.ginga.model.NCLCompoundCondition;
import com.motorola.dtv.ginga.model.NCLContext;
import com.motorola.dtv.ginga.model.NCLDescriptorBase;
import com.motorola.dtv.ginga.model.NCLDescriptorSwitch;
import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.model.NCLEventAction;
import com.motorola.dtv.ginga.model.NCLEventAssessmentStatement;
import com.motorola.dtv.ginga.model.NCLEventCondition;
import com.motorola.dtv.ginga.model.NCLLink;
import com.motorola.dtv.ginga.model.NCLMedia;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.model.NCLPort;
import com.motorola.dtv.ginga.model.NCLPropertyAnchor;
import com.motorola.dtv.ginga.model.NCLRole;
import com.motorola.dtv.ginga.model.NCLRule;
import com.motorola.dtv.ginga.model.NCLSimpleAction;
import com.motorola.dtv.ginga.model.NCLSimpleCondition;
import com.motorola.dtv.ginga.model.NCLSwitch;
import com.motorola.dtv.ginga.parser.NCLDocumentParser;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;
import com.motorola.dtv.ginga.scheduler.Scheduler;
import com.motorola.dtv.ginga.util.NCLUtils;
import com.motorola.dtv.ginga.view.ControlFrameLayout;
import com.motorola.dtv.ginga.view.ControlsFactory;

import java.util.List;

/**
 * Main formatter class
 * 
 * 
 */
public class Formatter {

	private static Formatter instance = new Formatter();

	private View mainView;

	private ControlFrameLayout control;

	/**
	 * Private constructor
	 */
	private Formatter() {}

	/**
	 * Get a singleton of the Formatter class
	 * 
	 * @return The Formatter instance
	 */
	public static Formatter getInstance() {
		return Formatter.instance;
	}

	/**
	 * Loads, parses and prepare an application to run
	 * 
	 * @param app
	 *            The app info
	 * @throws GingaException
	 *             Exception treating any parser inconsistency
	 */
	public void loadDocument(final GingaAppInfo app) throws GingaException {
		try {
			// The URI is the app location and entry point joined as-is, so the location must
			// already end with whatever separator the entry point needs. Parsing runs first, so a
			// parse failure never reaches the reset below.
			final NCLDocument doc = NCLDocumentParser.getInstance().parseDocument(Uri.parse(app.getLocation() + app.getEntryPoint()));
			PrivateBaseHandler.reset();
			PrivateBaseHandler.getInstance().addNclDocument(app.getLocation(), app.getId(), doc);
			PrivateBaseHandler.getInstance().setCurrentLocation(app.getLocation());
			this.compileDocument(doc);
		} catch (final Exception e) {
			// Every failure, checked or runtime, surfaces to callers as GingaException, with the
			// original kept as the cause.
			throw new GingaException("Error while trying to compile the document", e);
		}

	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Creates the Ginga instance based on the view created by the port view controller. This view will be used to
	 * configure the settings, like subtitles and media attribution. The Ginga view is placed above the main view.
	 * 
	 * @param _mainView
	 *            The main view, like a SurfaceView or FrameLayout
	 * @param _configs
	 *            The GingaApp configuration, like URI
	 */
	public void createGingaControl(final View _mainView, final GingaAppInfo _configs) {
		this.mainView = _mainView;
		control = ControlsFactory.createGingaControl(_mainView, _configs);

		ControlsFactory.loadApplication(_configs);

		((FrameLayout) _mainView).addView(control);
		// Raised on the Z axis so the control draws above the main view's other children.
		control.setZ(250);
	}

	/**
	 * Starts a loaded NCL document
	 * 
	 * @param appId
	 *            The id of the loaded application
	 * @param _defaultView
	 *            The layout that will contain the app's media
	 * @param parentWidth
	 *            The width of the parent view
	 * @param parentHeight
	 *            The height of the parent view
	 * @throws GingaException
	 *             Exception during load application
	 */
	public void startDocument(final String appId, final View _defaultView, int parentWidth, int parentHeight) throws GingaException {
		final NCLDocument doc = PrivateBaseHandler.getInstance().getNclDocumentById(appId);
		// An unknown app id fails here, before the scheduler is changed.
		if (doc == null) {
			throw new GingaException("Document with app id " + appId + " does not exist.");
		}
		final Scheduler scheduler = Scheduler.getInstance();
		scheduler.setRunningDocument(doc);
		scheduler.setDefaultView(_defaultView, parentWidth, parentHeight);
		// This needs createGingaControl to have run first, because control is used right after
		// START.
		scheduler.runAction(ActionTypeEnum.START);

		control.setListener(scheduler);
	}

	@Override
	public boolean equals(final Object o) {
		final Formatter q = (Formatter) o;
		return (q.control == this.control && q.mainView == this.mainView);
	}

	@Override
	public int hashCode() {
		return super.hashCode() | this.mainView.hashCode() | this.control.hashCode();
	}

	/**
	 * Stops the current running documents
	 * 
	 * @throws GingaException
	 *             Exception thrown during document stop
	 */
	public void stopDocument() throws GingaException {
		// disable event base
		NCLEventBase.getInstance().dispose();
		// disable all running actions (posted runnables)
		Scheduler.getInstance().stopEvents();
		// disable running players
		this.disposeManagers();
		final String appId = PrivateBaseHandler.getInstance().getCurrentAppId();
		// finish application
		Ginga.getInstance().closeApplication(appId);
	}

	/**
	 * Dispose all running managers data
	 */
	private void disposeManagers() {
		PlayerManager.getInstance().dispose();
		FocusManager.getInstance();
		FocusManager.dispose();
		SelectionManager.getInstance().dispose();
		SettingsManager.getInstance().dispose();
		Scheduler.getInstance().dispose();
		NCLEventBase.getInstance().dispose();
		NCLDescriptorBase.getInstance().dispose();
		LayoutManager.getInstance().dispose();
		RulesManager.getInstance().dispose();
	}

	/**
	 * Pause events that are running
	 * 
	 * @throws GingaException
	 *             Exception thrown
	 */
	public void pauseDocument() throws GingaException {
		Scheduler.getInstance().pauseEvents();
	}

	/**
	 * Resume running the app
	 * 
	 * @throws GingaException
	 *             Exception thrown
	 */
	public void resumeDocument() throws GingaException {
		Scheduler.getInstance().resumeEvents();
	}

	/**
	 * Compile the doc in order to create all associations between elements
	 * 
	 * @param _document
	 *            The document to be compiled
	 */
	private void compileDocument(final NCLDocument _document) {
		// create the ports events, do this first in order to have ports events loaded first
		final NCLEvent dbEvent = new NCLEvent(EventOriginEnum.PORTS);
		final NCLEventAction dbAction = new NCLEventAction(ActionTypeEnum.START.getValue());
		for (final NCLPort p : _document.getBody().getPortList()) {
			final NCLNode node = _document.getNodeRecursively(p.getComponent().getId());
			// Ports whose component is not found are dropped. The START event is still added, even
			// with no components.
			if (node != null) {
				dbAction.getComponents().add(node);
			}
		}
		dbEvent.getActions().add(dbAction);
		NCLEventBase.getInstance().addEvent(dbEvent);

		// bind switches
		for (final NCLSwitch swit : _document.getBody().getSwitchList()) {
			for (final NCLBindRule bind : swit.getBindRuleList()) {
				// lookup rule
				final NCLNode ruleNode = _document.getNodeRecursively(bind.getRule().getId());
				if (ruleNode != null) {
					// This cast assumes the node found under the rule's id is an NCLRule.
					bind.setRule((NCLRule) ruleNode);
				}
				// Matching uses equals, so the bind ends up holding the exact instance stored in
				// the switch's list. This runs before that list is swapped for document nodes
				// below.
				if (swit.getMediaList().contains(bind.getConstituent())) {
					final int index = swit.getMediaList().indexOf(bind.getConstituent());
					bind.setConstituent(swit.getMediaList().get(index));
				}
				// Both lists are checked, so a constituent found in both ends up with the
				// switch-list instance.
				if (swit.getSwitchList().contains(bind.getConstituent())) {
					final int index = swit.getSwitchList().indexOf(bind.getConstituent());
					bind.setConstituent(swit.getSwitchList().get(index));
				}
			}

			// replace the switch media with the document nodes
			for (final NCLMedia m : swit.getMediaList()) {
				final NCLNode node = _document.getNodeRecursively(m.getId());
				if (node != null) {
					// set keeps the list size unchanged, so the for-each loop keeps iterating.
					// indexOf uses equals, so the first equal entry is the one replaced.
					swit.getMediaList().set(swit.getMediaList().indexOf(m), (NCLMedia) node);
				}
			}

			// This runs after the media list holds document nodes, so the default component
			// resolves to the same instances.
			final NCLNode node = swit.findNodeById(swit.getDefaultComponent().getId());
			if (node != null) {
				swit.setDefaultComponent(node);
			}
		}

		if (_document.getDescriptorBase() != null) {

			for (final NCLDescriptorSwitch swit : _document.getDescriptorBase().getDescriptorSwitches()) {

				for (final NCLBindRule bind : swit.getBindRules()) {
					// lookup rule
					final NCLNode ruleNode = _document.getNodeRecursively(bind.getRule().getId());
					if (ruleNode != null) {
						bind.setRule((NCLRule) ruleNode);
					}
				}
			}
		}

		// bindLinks must run before createEvents, because the event conditions and actions take
		// bind.getComponent(), which is only resolved here.
		this.bindLinks(_document, _document.getBody());
		this.bindSettings(_document);
		this.createEvents(_document);
		this.bindRulesManager(_document);
	}

	/**
	 * Binds the rules from the document to the rules manager
	 * 
	 * @param _document
	 *            The document to be compiled
	 */
	private void bindRulesManager(final NCLDocument _document) {
		if (_document.getRuleBase() != null) {
			for (final NCLRule rule : _document.getRuleBase().getRules()) {
				// Rules are appended to whatever the manager already holds.
				RulesManager.getInstance().getRulesList().add(rule);
			}
			for (final NCLCompositeRule compRule : _document.getRuleBase().getCompositeRules()) {
				RulesManager.getInstance().getCompositeRulesList().add(compRule);
			}
		}
	}

	/**
	 * Copies the properties of the settings media of the document into the settings manager and binds them
	 * 
	 * @param _document
	 *            The NCL document to look for
	 */
	private void bindSettings(final NCLDocument _document) {
		// loads the settings media
		final NCLMedia m = (NCLMedia) _document.getBody().findMediaByType("application/x-ncl-settings");
		final SettingsManager settMng = SettingsManager.getInstance();
		// This needs mainView, so createGingaControl must run before loadDocument, which compiles
		// the document and reaches this line.
		settMng.setContext(this.mainView.getContext());
		if (m != null && m.getPropertyAnchor() != null) {
			for (final NCLPropertyAnchor anchor : m.getPropertyAnchor()) {
				// A later anchor with the same name overwrites an earlier one.
				settMng.getSettings().put(anchor.getName(), anchor.getValue());
			}
		}
		settMng.bindSettings();
	}

	/**
	 * Create events based on an NCL Document Links. This method will create an NCLEvent for each Link. Must not be
	 * called for ports, since the port event is created before this method
	 * 
	 * @param document
	 *            The document to process the events
	 */
	private void createEvents(final NCLDocument document) {
		// Only links declared directly in the body become events; links in nested contexts are
		// resolved by bindLinks but are not turned into events here.
		for (final NCLLink domLink : document.getBody().getLinkList()) {
			final NCLEvent evt = new NCLEvent(EventOriginEnum.CONNECTORS);
			this.buildEventFromRoles(evt, domLink);
			NCLEventBase.getInstance().addEvent(evt);
			// Each link event is also registered as a Lua attribution listener.
			LuaManager.getInstance().getAttributionListeners().add(evt);
		}
	}

	/**
	 * Builds the conditions and the actions for a particular NCL link.
	 * 
	 * @param evt
	 *            The event that will be used as return
	 * @param _link
	 *            The NCLLink that will be process
	 */
	private void buildEventFromRoles(final NCLEvent evt, final NCLLink _link) {
		this.buildConditions(evt, _link);
		this.buildActions(evt, _link);
	}

	/**
	 * Builds the NCLEventConditions, binding the role element to each condition
	 * 
	 * @param event
	 *            The event condition
	 * @param _link
	 *            The link to process
	 */
	private void buildConditions(final NCLEvent event, final NCLLink _link) {
		// Any condition that is not simple is cast to NCLCompoundCondition.
		if (_link.getConnector().getCondition() instanceof NCLSimpleCondition) {
			this.buildConditionsByRole(event, (NCLSimpleCondition) _link.getConnector().getCondition(), _link.getBindList());
		} else {
			for (final NCLSimpleCondition condition : ((NCLCompoundCondition) _link.getConnector().getCondition()).getConditionList()) {
				this.buildConditionsByRole(event, condition, _link.getBindList());
			}
			if (((NCLCompoundCondition) _link.getConnector().getCondition()).getAssessmentStatement() != null) {
				this.buildAssessmentStatement(event, ((NCLCompoundCondition) _link.getConnector().getCondition()).getAssessmentStatement(), _link.getBindList());
			}
			event.setConditionOperator(((NCLCompoundCondition) _link.getConnector().getCondition()).getOperator());
		}
		// This is called after every condition, including the assessment one, has been added to
		// the event.
		event.createBackupConditions();
	}

	/**
	 * Builds a NCL assessment statement from a compound condition statement and a role list
	 * 
	 * @param _event
	 *            The event to process
	 * @param _assessStat
	 *            The assessment statement
	 * @param _binds
	 *            The binds list
	 */
	private void buildAssessmentStatement(final NCLEvent _event, final NCLAssessmentStatement _assessStat, final List<NCLRole> _binds) {
		for (final NCLRole bind : _binds) {
			// One condition is added for each bind whose role matches the assessment's attribute
			// role.
			if (bind.getRole().equals(_assessStat.getAttributeAssessment().getRole())) {
				final NCLEventCondition evt = _event.addCondition(bind.getRole(), bind.getComponent());
				evt.setAssessmentStatement(new NCLEventAssessmentStatement());
				evt.getAssessmentStatement().setComparator(_assessStat.getComparator());
				evt.getAssessmentStatement().setMediaInterface(bind.getMediaInterface());
				// A "$name" value is resolved through the bind's params. Other values are copied
				// onto the condition as they are.
				if (_assessStat.getValueAssessment() != null && _assessStat.getValueAssessment().startsWith("$")) {
					final String varValue = bind.getBindParams().get(NCLUtils.getVarName(_assessStat.getValueAssessment()));
					evt.getAssessmentStatement().setValue(varValue);
				} else {
					evt.getAssessmentStatement().setValue(_assessStat.getValueAssessment());
				}
			}
		}
	}

	/**
	 * Set the conditions
	 * 
	 * @param event
	 *            The event to process
	 * @param _xmlCond
	 *            The simple condition
	 * @param _binds
	 *            The binds list
	 */
	private void buildConditionsByRole(final NCLEvent event, final NCLSimpleCondition _xmlCond, final List<NCLRole> _binds) {
		for (final NCLRole bind : _binds) {
			if (bind.getRole().equals(_xmlCond.getRole())) {
				final NCLEventCondition evt = event.addCondition(bind.getRole(), bind.getComponent());
				// A "$name" key is replaced by the matching bind param. Other keys are set as
				// they are.
				if (_xmlCond.getKey() != null && _xmlCond.getKey().startsWith("$")) {
					evt.setKey(bind.getBindParams().get(NCLUtils.getVarName(_xmlCond.getKey())));
				} else {
					evt.setKey(_xmlCond.getKey());
				}
			}
		}
	}

	/**
	 * Set the actions
	 * 
	 * @param _link
	 *            The link to process
	 */
	private void buildActions(final NCLEvent event, final NCLLink _link) {
		// Any action that is not simple is cast to NCLCompoundAction.
		if (_link.getConnector().getAction() instanceof NCLSimpleAction) {
			this.buildActionsByRole(event, (NCLSimpleAction) _link.getConnector().getAction(), _link.getBindList());
		} else {
			for (final NCLSimpleAction action : ((NCLCompoundAction) _link.getConnector().getAction()).getActionList()) {
				this.buildActionsByRole(event, action, _link.getBindList());
			}
			event.setActionOperator(((NCLCompoundAction) _link.getConnector().getAction()).getOperator());
		}
	}

	/**
	 * Adds one action for each bind whose role matches. Delay, duration and value come from the
	 * connector action; the interface comes from the bind.
	 */
	private void buildActionsByRole(final NCLEvent event, final NCLSimpleAction _xmlAct, final List<NCLRole> _binds) {
		for (final NCLRole bind : _binds) {
			if (bind.getRole().equals(_xmlAct.getRole())) {
				final NCLEventAction evt = event.addAction(bind.getRole(), bind.getComponent());
				evt.setDelay(_xmlAct.getDelay());
				evt.setDuration(_xmlAct.getDuration());
				evt.setInterfaceName(bind.getMediaInterface());
				evt.setValue(_xmlAct.getValue());
			}

		}

	}

	/**
	 * Binds any existing role from the link list - to the correspondent element NCLNode/NCLContext
	 * 
	 * @param document
	 *            The document that is being used
	 * @param context
	 *            The context that is being looked for
	 */
	private void bindLinks(final NCLDocument document, final NCLContext context) {
		for (final NCLLink link : context.getLinkList()) {
			for (final NCLRole bind : link.getBindList()) {
				// look for the role id
				NCLNode roleNode = document.getNodeRecursively(bind.getComponent().getId());
				if (roleNode == null) {
					roleNode = document.getContext(bind.getComponent().getId(), document.getBody().getContextList());
				}
				if (roleNode == null) {
					roleNode = document.getBody().findSwitch(bind.getComponent().getId());
				}
				if (roleNode != null) {
					bind.setComponent(roleNode);
				}
			}
		}
		// Recurses into nested contexts so that links at every depth get resolved components.
		for (final NCLContext cont : context.getContextList()) {
			this.bindLinks(document, cont);
		}
	}

	/**
	 * Dispose the current instance
	 */
	public static void reset() {
		// Callers that already hold the old instance keep it, along with its views.
		Formatter.instance = new Formatter();
	}

	/**
	 * Get the main view
	 * 
	 * @return The main view provided by the User Agent
	 */
	public View getMainView() {
		return this.mainView;
	}

	/**
	 * Remove controls from view
	 */
	public void closeControl() {
		control.removeAllViews();
	}

}
