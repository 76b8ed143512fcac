package com.alvilia.imogen.error;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.RuleList;
import com.alvilia.imogen.TargetTypes;

/**
 *  Thrown when Imogen is unable to find a rule to run on a specified target.
 */
public final class RuleNotFoundException extends BuildRuleException {
	public RuleNotFoundException(String target, RuleList rules, TargetTypes typeSet) {
		// The rule applicability listing is appended only when verbose rules is on.
		super("Could not find rule to build " + (!Logger2.getInstance().getOptions().isVerboseRules() ? target
										 : target + "\n\n" + "Rules In Scope:\n" +
										   rules.describeApplicability(typeSet)));
	}
}
