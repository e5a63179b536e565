/* Stand-in for the CMBC PassGuard secure-keyboard SDK (cn.cmbc.passguard): the keyboard show/hide callback. */
package cn.cmbc.passguard;

public interface doAction {
    void doActionFunction();
}
