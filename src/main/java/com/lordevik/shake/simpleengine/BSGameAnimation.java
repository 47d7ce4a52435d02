package com.lordevik.shake.simpleengine;

public class BSGameAnimation {
	public int position;
	public int tag;
	public int curStep;
}
