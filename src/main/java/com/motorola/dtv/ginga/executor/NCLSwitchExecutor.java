/*
 * Applies each lifecycle action on a switch node to one chosen constituent. Every action goes
 * through a single routine that evaluates the switch's bind rules in list order through the rules
 * manager. The routine then hands the action, the chosen node and the parameters to the scheduler.
 * The scheduler runs the action on that node.
 */
package com.motorola.dtv.ginga.executor;

import com.motorola.dtv.ginga.enums.ActionTypeEnum;
import com.motorola.dtv.ginga.manager.RulesManager;
import com.motorola.dtv.ginga.model.NCLBindRule;
import com.motorola.dtv.ginga.model.NCLExecutionParameters;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.model.NCLSwitch;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;
import com.motorola.dtv.ginga.scheduler.Scheduler;

public class NCLSwitchExecutor implements IExecutor {

    private NCLNode runObject;

    public NCLSwitchExecutor(NCLNode runObject) {
        super();
        this.runObject = runObject;
    }

    @Override
    public void start(NCLExecutionParameters executionParameter) throws GingaException {
        runSwitch(ActionTypeEnum.START, executionParameter);
    }

    @Override
    public void stop(NCLExecutionParameters executionParameters) throws GingaException {
        runSwitch(ActionTypeEnum.STOP, executionParameters);
    }

    @Override
    public void pause() throws GingaException {
        // Pause and resume carry no parameters, so the scheduler receives null for them.
        runSwitch(ActionTypeEnum.PAUSE, null);
    }

    @Override
    public void resume() throws GingaException {
        runSwitch(ActionTypeEnum.RESUME, null);
    }

    @Override
    public void abort(NCLExecutionParameters executionParameter) throws GingaException {
        runSwitch(ActionTypeEnum.ABORT, executionParameter);
    }

    @Override
    public void set(NCLExecutionParameters executionParameter) throws GingaException {
        runSwitch(ActionTypeEnum.SET, executionParameter);
    }

    /**
     * Runs the action on the constituent of the first bind rule that holds,
     * or on the default component when no rule holds.
     */
    private void runSwitch(ActionTypeEnum action, NCLExecutionParameters executionParameters) throws GingaException {
        // This flag starts as true and is cleared once a rule matches, which makes the default
        // component the fallback.
        boolean hasRuleTrue = true;
        NCLSwitch nclSwitch = (NCLSwitch) runObject;
        RulesManager rulesManager = RulesManager.getInstance();
        Scheduler scheduler = Scheduler.getInstance();

        // List order decides priority. With rules A and B both true, only A's constituent runs
        // because of the break.
        for(NCLBindRule rule : nclSwitch.getBindRuleList()) {
            if(rulesManager.checkRuleById(rule.getRule().getId())){
                hasRuleTrue = false;
                scheduler.runAction(action,rule.getConstituent(), executionParameters);
                break;
            }
        }
        // If no rule holds and the switch has no default component, the action does nothing.
        if(hasRuleTrue && nclSwitch.getDefaultComponent() != null){
            scheduler.runAction(action, nclSwitch.getDefaultComponent(), executionParameters);
        }
    }
}
