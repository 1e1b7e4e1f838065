/*
 * A plain data holder with public fields for a tag: numeric ids, timestamp strings, an action
 * code, a name and its TagReference list.
 */
package com.solletor.scriptures.util;

import com.solletor.scriptures.dto.TagReference;

import java.util.ArrayList;

public class TagHeader {
	public int id;
	public int lid;
	public String syncDate;

    public int action;
    public String creationDate;
    public String modificationDate;
    public String tempId;
    public String tagName;
    public ArrayList<TagReference> references;
}
