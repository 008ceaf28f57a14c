package com.brivavex.iQuad.vehicle;

// Comparison rules used for warnings
public enum WarningRule {
    /**
     * WarningRuleNone names no comparison; each other constant names one.
     */
    WarningRuleNone,
    WarningRuleGreaterOrEqualTo,
    WarningRuleLessOrEqualTo,
    WarningRuleGreaterThan,
    WarningRuleLessThan
}
