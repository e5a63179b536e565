// Stand-in for the DCloud uni-app SDK type io.dcloud.common.DHInterface.DI: the abstract base that the app's
// io.dcloud.common.cs.DL implements (its natives ship with the real SDK; nothing in this project calls them).
package io.dcloud.common.DHInterface;

public abstract class DI {
    public abstract void sc();

    public abstract void ar(String type, Object pArgs);

    public abstract void act(String type, Object pArgs);

    public abstract boolean dt(String type, byte[] pByte);

    public abstract byte[] lf(String type, String path, byte[] pByte);

    public abstract boolean cf(String type, String path);
}
