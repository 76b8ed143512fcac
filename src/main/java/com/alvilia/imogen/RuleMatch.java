package com.alvilia.imogen;

/**
 * One way a rule can make a wanted file: the rule, the index of its output whose pattern matched,
 * the text the wildcard matched, and the part of it that stands for the wildcard in the rule's
 * inputs.
 */
public final class RuleMatch
{
    private final Step rule;
    private final int outputIndex;
    private final String wildcard;
    private final String wildcardPart;

    public RuleMatch(final Step rule, final int outputIndex, final String wildcard, final String wildcardPart)
    {
        this.rule = rule;
        this.outputIndex = outputIndex;
        this.wildcard = wildcard;
        this.wildcardPart = wildcardPart;
    }

    public final Step getRule()
    {
        return rule;
    }

    public final int getOutputIndex()
    {
        return outputIndex;
    }

    public final String getWildcard()
    {
        return wildcard;
    }

    public final String getWildcardPart()
    {
        return wildcardPart;
    }
}
