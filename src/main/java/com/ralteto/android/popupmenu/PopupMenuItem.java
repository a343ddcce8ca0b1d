/*
 * Carries the fixed values of one menu row, read back through getters; each constructor fills only
 * one of the two image fields and leaves the other at its Java default.
 */
package com.ralteto.android.popupmenu;

import android.graphics.drawable.Drawable;

/**
 * One row of a popup menu: its id, its text and an image given either as a resource id or as a
 * drawable. An image resource id of 0 means the drawable is used.
 */
public class PopupMenuItem
{
	private int m_itemId;
	private String m_text;
	private int m_imageResourceId;
	private Drawable m_drawable;

	public PopupMenuItem(int p_itemId, String p_text, int p_imageResourceId)
	{
		m_itemId = p_itemId;
		m_text = p_text;
		m_imageResourceId = p_imageResourceId;
	}

	/**
	 * m_imageResourceId stays 0 here, the value that selects the drawable.
	 */
	public PopupMenuItem(int p_itemId, String p_text, Drawable p_drawable)
	{
		m_itemId = p_itemId;
		m_text = p_text;
		m_drawable = p_drawable;
	}

	public String getText()
	{
		return m_text;
	}

	public int getItemId()
	{
		return m_itemId;
	}

	public int getImageResourceId()
	{
		return m_imageResourceId;
	}

	public Drawable getDrawable()
	{
		return m_drawable;
	}
}
