/*
 * Plain data for the expandable list: a titled group holding its LessonChild entries.
 */
package com.study.adapter;

import java.util.ArrayList;
import java.util.List;

public class LessonGroup {
 	public int order;
 	public String title;
    public List<LessonChild> children = new ArrayList<LessonGroup.LessonChild>();
 
    public  class LessonChild {
    	public int order;
    	public String id;
     	public String title;
     	public String description;
    }
}
