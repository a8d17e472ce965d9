/*
 * Evaluates boolean condition strings with a jeval Evaluator whose variables are resolved from
 * data contexts. A variable is looked up first in the optional local context and, if that gives
 * the null literal, in the main context. Values are rendered as jeval literal text. setContext and
 * setLocalContext can swap either context between checks, since the resolver reads the fields on
 * every lookup.
 */
package com.velbetra.agent.FormEngine;

import android.util.Log;

import com.velbetra.agent.Helpers.MADataContext;

import java.util.Date;

import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.VariableResolver;
import net.sourceforge.jeval.function.FunctionException;

public class ConditionChecker {
    private Evaluator _evaluator;
    private MADataContext _context;
    private MADataContext _localContext;

    public ConditionChecker(MADataContext context) {
        _context = context;
        _evaluator = new Evaluator();

        _evaluator.setVariableResolver(new ContextResolver());
    }

    public void setContext(MADataContext ctx) {
        _context = ctx;
    }

    public void setLocalContext(MADataContext ctx) {
        _localContext = ctx;
    }

    class ContextResolver implements VariableResolver {
        /**
         * Quoted so jeval reads it as a string literal; resolveVariable also compares against it
         * to detect a local miss and fall back.
         */
        private final static String nullText = "'null'"; //data context value by default

        @Override
        public String resolveVariable(String variableName) throws FunctionException {
            String result;
            if (_localContext != null) {
                result = getValueFromContext(variableName, _localContext);
                if (!result.equals(nullText)) {
                    return result;
                }
            }
            result = getValueFromContext(variableName, _context);
            return result;
        }

        private String getValueFromContext(String variableName, MADataContext ctx) {
            String varValue;
            if (!ctx.IsProperty(variableName)) {
                varValue = nullText;
            } else {
                //get value
                Object value = ctx.get(variableName);
                // A String "abc" becomes 'abc' and a Date is quoted through its toString, while
                // other values such as an Integer 5 pass as 5, so numbers compare numerically.
                if (value == null)
                    varValue = nullText;
                else if ((value instanceof String) || (value instanceof Date))
                    varValue = String.format("'%s'", value);
                else
                    varValue = value.toString();
            }
            return varValue;
        }
    }

    public boolean checkCondition(String conditionString) {
        // Starts true, so a condition that jeval cannot evaluate is logged and counts as met.
        boolean booleanResult = true;
        try {
            Log.d("FormManager", "Checking condition: " + conditionString);
            booleanResult = _evaluator.getBooleanResult(conditionString);
            Log.d("FormManager", "Condition result: " + booleanResult);
        } catch (EvaluationException e) {
            Log.d("", e.toString());
        }
        return booleanResult;
    }

}
