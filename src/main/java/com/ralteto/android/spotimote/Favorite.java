/*
 * Plain holder for a favorite's name, URI and a separately set new name kept beside the current
 * one; toString yields the name.
 */
package com.ralteto.android.spotimote;

public class Favorite {
	private String m_name;
	private String m_newName;
	private String m_URI;
	
	public Favorite()
	{		
	}
	
	public Favorite(String name, String URI)
	{
		m_name = name;
		m_URI = URI;
	}
	
	public String getName() 
	{
		return m_name;
	}
	
	public void setName(String name) 
	{
		m_name = name;
	}
	
	public String getURI()
	{
		return m_URI;
	}
	
	public void setURI(String URI)
	{
		m_URI = URI;
	}
	
	public void setNewName(String name)
	{
		m_newName = name;
	}
	
	public String getNewName()
	{
		return m_newName;
	}
	
	@Override
	public String toString()
	{
		return m_name;
	}
	
	/**
	 * Case-sensitive ordering by name; throws NullPointerException if either name is null.
	 */
	public int compareTo(Favorite other) 
	{
		return m_name.compareTo(other.m_name);
	}
}
