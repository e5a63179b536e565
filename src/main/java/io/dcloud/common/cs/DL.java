/*
 * Forwards each overridden DI method to a matching private native method, passing arguments
 * through and returning its result unchanged; getInstance lazily builds one shared DL.
 */
package io.dcloud.common.cs;

import io.dcloud.common.DHInterface.DI;

public class DL extends DI {
	static DI mInstance = null;
	public static DI getInstance() {
		// Built on the first call; later calls return that same object.
		if(mInstance == null){
			mInstance = new DL();
		}
		return mInstance;
	}
	
	/**
	 * These are bound at runtime, so calls throw UnsatisfiedLinkError until the native library is
	 * loaded.
	 */
	private native void scn();
	private native void arn(String type,Object pArgs);
	private native void atcn(String type,Object pArgs);
	private native boolean dtn(String type,byte[] pByte);
	private native byte[] lfn(String type,String path,byte[] pByte);
	private native boolean cfn(String type,String path);

	@Override
	public void sc() {
		scn();
	}

	@Override
	public void ar(String type,Object pArgs) {
		arn(type,pArgs);
	}

	@Override
	public void act(String type,Object pArgs) {
		atcn(type,pArgs);
	}

	@Override
	public boolean dt(String type,byte[] pByte) {
		return dtn(type,pByte);
	}

	@Override
	public byte[] lf(String type, String path,byte[] pByte) {
		return lfn(type,path,pByte);
	}
	@Override
	public boolean cf(String type, String fpath) {
		return cfn(type,fpath);
	}
}
