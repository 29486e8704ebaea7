/*
 * A mutable pair of a Unity GameObject name and a method name, used as the target of
 * UnitySendMessage; the no-argument constructor leaves both null until the setters run.
 */
package com.bravolia.ble;

public class UnityCallBackFunction {
	private String ObjName;
	private String FunctionName;
	
	UnityCallBackFunction(){} 
	
	UnityCallBackFunction(String ObjName,String FuncName)
	{
		this.ObjName = ObjName;
		this.FunctionName = FuncName;
	}

	public String getObjName() {
		return ObjName;
	}

	public void setObjName(String objName) {
		ObjName = objName;
	}

	public String getFunctionName() {
		return FunctionName;
	}

	public void setFunctionName(String functionName) {
		FunctionName = functionName;
	}
	
	

}
