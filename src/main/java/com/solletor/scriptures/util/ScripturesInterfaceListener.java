/*
 * Callback contract for moving the layout NEXT or PREV and for add and save at a position.
 */
package com.solletor.scriptures.util;

public interface ScripturesInterfaceListener {
	
	public void ChangeLayout(int direction);
	
	public void onAdd(int position);
	
	public void onSave(int position);
	
	public static final int NEXT = 0;
	
	public static final int PREV = 1;
	
}
