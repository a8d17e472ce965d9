/*
 * Checks how ConditionChecker evaluates form rules. #{name} markers are replaced by values from a
 * MADataContext, and the resulting expression is judged true or false. A local context can be laid
 * over the form context, and a rule that cannot be evaluated counts as met.
 */
package com.velbetra.agent.FormEngine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velbetra.agent.Helpers.MADataContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ConditionCheckerTest {

	@Test
	public void evaluatesAFormRuleWithContextValues() {
		MADataContext form = new MADataContext();
		form.set("Qty", 5);
		form.set("Status", "New");
		ConditionChecker checker = new ConditionChecker(form);

		// The marker #{qty} finds the value stored as Qty, so name lookup here ignores case. 5 > 3
		// and Status 'New' make the rule true.
		assertTrue(checker.checkCondition("#{qty} > 3 && #{Status} == 'New'"));
		form.set("Status", "Closed");
		assertFalse(checker.checkCondition("#{qty} > 3 && #{Status} == 'New'"));
		// A name missing from the context reads as the text 'null'.
		assertTrue(checker.checkCondition("#{Comment} == 'null'"));
	}

	@Test
	public void localValuesWinAndMissingOnesFallBack() {
		MADataContext form = new MADataContext();
		form.set("Qty", 5);
		form.set("Price", 10);
		MADataContext row = new MADataContext();
		row.set("Qty", 1);
		ConditionChecker checker = new ConditionChecker(form);
		checker.setLocalContext(row);

		// Qty comes from the row context (1) and Price from the form (10), giving 10; the form's
		// Qty would have given 50.
		assertTrue(checker.checkCondition("#{Qty} * #{Price} == 10"));
	}

	@Test
	public void aRuleThatCannotBeEvaluatedCountsAsMet() {
		ConditionChecker checker = new ConditionChecker(new MADataContext());
		// The expression ends after the operator, so it cannot be evaluated, and the test expects
		// true.
		assertTrue(checker.checkCondition("#{Qty} >"));
	}
}
