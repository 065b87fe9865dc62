package com.motorola.dtv.ginga.manager;

import com.motorola.dtv.ginga.model.NCLCompositeRule;
import com.motorola.dtv.ginga.model.NCLRule;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class RulesManager.
 */
public class RulesManager {

	/** The instance. */
	private static RulesManager instance = new RulesManager();

	/** The rules list. */
	private List<NCLRule> rulesList;

	/** The composite rules list. */
	private List<NCLCompositeRule> compositeRulesList;

	/**
	 * Instantiates a new rules manager.
	 */
	private RulesManager() {
		this.rulesList = new ArrayList<NCLRule>();
		this.compositeRulesList = new ArrayList<NCLCompositeRule>();
	}

	/**
	 * Gets the single instance of RulesManager.
	 * 
	 * @return single instance of RulesManager
	 */
	static public RulesManager getInstance() {
		return instance;
	}

	/**
	 * Check rule by id.
	 * 
	 * @param ruleId
	 *            the rule id
	 * @return true, if successful
	 */
	public boolean checkRuleById(String ruleId) {

		// An id that matches no rule evaluates to false. When both lists hold the id, the simple
		// rule is checked first and wins.
		boolean result = false;

		NCLRule rule = getRuleById(ruleId);

		if (rule != null) {
			result = validateRule(rule);
		} else {
			NCLCompositeRule compRule = getCompositeRuleById(ruleId);
			if (compRule != null) {
				result = checkCompositeRule(compRule);
			}
		}

		return result;
	}

	/**
	 * Check composite rule.
	 * 
	 * @param compRule
	 *            the comp rule
	 * @return true, if successful
	 */
	private boolean checkCompositeRule(NCLCompositeRule compRule) {
		// Only the exact string "or" selects OR. Any other operator is evaluated as AND.
		if (compRule.getOperator().equals("or")) {
			return checkOrCondition(compRule);
		}
		return checkAndCondition(compRule);
	}

	/**
	 * Check and condition.
	 * 
	 * @param compRule
	 *            the comp rule
	 * @return true, if successful
	 */
	private boolean checkAndCondition(NCLCompositeRule compRule) {
		// An empty composite is true under AND and false under OR.
		for (NCLRule rule : compRule.getRules()) {
			if (!validateRule(rule)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Check or condition.
	 * 
	 * @param compRule
	 *            the comp rule
	 * @return true, if successful
	 */
	private boolean checkOrCondition(NCLCompositeRule compRule) {
		for (NCLRule rule : compRule.getRules()) {
			if (validateRule(rule)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Validate rule.
	 * 
	 * @param rule
	 *            the rule
	 * @return true, if successful
	 */
	private boolean validateRule(NCLRule rule) {
		boolean valid = false;
		String var = rule.getVar();

		// A variable missing from the settings gives null. Then "eq" is false, "ne" is true, and
		// the numeric comparators throw from Float.parseFloat.
		String currentValue = (String) SettingsManager.getInstance().getSettings().get(var);

		String comparator = rule.getComparator();
		// A null comparator makes the switch throw NullPointerException. An unrecognised
		// comparator leaves the rule false.
		switch (comparator) {
		case "eq":
			valid = rule.getValue().equals(currentValue);
			break;
		case "ne":
			valid = !(rule.getValue().equals(currentValue));
			break;
		// The setting is the left operand. A setting of 5 with a rule value of 10 makes "gt"
		// false.
		case "gt":
			valid = Float.parseFloat(currentValue) > Float
					.parseFloat(rule.getValue());
			break;
		case "lt":
			valid = Float.parseFloat(currentValue) < Float
					.parseFloat(rule.getValue());
			break;
		case "gte":
			valid = Float.parseFloat(currentValue) >= Float
					.parseFloat(rule.getValue());
			break;
		case "lte":
			valid = Float.parseFloat(currentValue) <= Float
					.parseFloat(rule.getValue());
			break;
		}

		return valid;
	}

	/**
	 * Gets the rule by id.
	 * 
	 * @param ruleId
	 *            the rule id
	 * @return the rule by id
	 */
	public NCLRule getRuleById(String ruleId) {
		// Matching goes through NCLRule.equals with a rule built from the id alone, and the stored
		// instance is returned.
		NCLRule rule = new NCLRule(ruleId);
		if (this.rulesList.contains(rule)) {
			return this.rulesList.get(this.rulesList.indexOf(rule));
		}
		return null;
	}

	/**
	 * Gets the composite rule by id.
	 * 
	 * @param ruleId
	 *            the rule id
	 * @return the composite rule by id
	 */
	public NCLCompositeRule getCompositeRuleById(String ruleId) {
		NCLCompositeRule rule = new NCLCompositeRule(ruleId);
		if (this.compositeRulesList.contains(rule)) {
			return this.compositeRulesList.get(this.compositeRulesList
					.indexOf(rule));
		}
		return null;
	}

	/**
	 * Gets the rules list.
	 * 
	 * @return the rules list
	 */
	public List<NCLRule> getRulesList() {
		// The live list is returned, and callers fill it.
		return this.rulesList;
	}

	/**
	 * Gets the composite rules list.
	 * 
	 * @return the composite rules list
	 */
	public List<NCLCompositeRule> getCompositeRulesList() {
		return this.compositeRulesList;
	}

	public void dispose() {
		instance = new RulesManager();
	}
}
