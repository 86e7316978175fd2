// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

public abstract class Token {

    public static final int EOF = 0;
    public static final int UNION = 1;
    public static final int EQUALS = 6;
    public static final int NE = 7;
    public static final int OR = 9;
    public static final int AND = 10;
    public static final int LT = 11;
    public static final int GT = 12;
    public static final int LE = 13;
    public static final int GE = 14;
    public static final int PLUS = 15;
    public static final int SLASH = 21;
    public static final int FILTER = 22;
    public static final int SOME = 32;
    public static final int FEQ = 50;
    public static final int FNE = 51;
    public static final int FLT = 52;
    public static final int FGT = 53;
    public static final int FLE = 54;
    public static final int FGE = 55;
    public static final int NAME = 201;
    public static final int STRING_LITERAL = 202;

    /**
     * Only the 18 operators below get a spelling, and every other slot stays null; Saxon's table
     * names many more tokens.
     */
    public static final String[] tokens = new String[56];

    static {
        String[] t = {"|", "=", "!=", "or", "and", "<", ">", "<=", ">=", "+", "/", "[", "eq", "ne", "lt", "gt", "le", "ge"};
        int[] c = {UNION, EQUALS, NE, OR, AND, LT, GT, LE, GE, PLUS, SLASH, FILTER, FEQ, FNE, FLT, FGT, FLE, FGE};
        for (int i = 0; i < c.length; i++) {
            tokens[c[i]] = t[i];
        }
    }

    public static int inverse(int operator) {
        switch (operator) {
            case LT: return GT;
            case GT: return LT;
            case LE: return GE;
            case GE: return LE;
            case FLT: return FGT;
            case FGT: return FLT;
            case FLE: return FGE;
            case FGE: return FLE;
            default: return operator;
        }
    }
}
