package com.ralteto.android.popupmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.Comparator;

/**
 * Popup window listing menu items, placed below or above the anchor depending on free space and
 * clamped to the visible window frame.
 */
public class PopupMenu extends PopupWindow
{
	/** store the screen rect for later use
	 * */
    private Rect m_screenRect;

	/** the context to be used
	 * 
	 * */
	Context m_context;
	
	/** this is the adapter for the list of menu items
	 * 
	 * */
	ArrayAdapterMenuItem m_adapter;
	
	/** the listview used to handle the menu items
	 * 
	 * */
	ListView m_menuItemsListView;
	
	/** the click listener to be called once a menu item is selected
	 * 
	 * */
	AdapterView.OnItemClickListener m_clickListener;
	
	/* * constructor
	 * 
	 * @param p_context : the android context
	 * */
	public PopupMenu(Context p_context)
	{
		super(p_context);
		//store context for later use
		m_context = p_context;
		// The adapter lives as long as the menu, so added items persist across repeated show
		// calls.
		m_adapter = new ArrayAdapterMenuItem(p_context);
	}
	
	/* * add an item to the menu
	 * 
	 * @param p_id : ID of the menu item
	 * @param p_text : text associated with the menu item
	 * @param p_resourceId : id of the resource associated with the menu item
	 * */
	public void addMenuItem(int p_id, String p_text, int p_resourceId)
	{
		PopupMenuItem lItem = new PopupMenuItem(p_id, p_text, p_resourceId);
		m_adapter.addItem(lItem);
	}
	
	/* * add an item to the menu
	 * 
	 * @param p_id : ID of the menu item
	 * @param p_text : text associated with the menu item
	 * @param p_drawable : drawable (image/icon) associated with the menu item
	 * */
	public void addMenuItem(int p_id, String p_text, Drawable p_drawable)
	{
		PopupMenuItem lItem = new PopupMenuItem(p_id, p_text, p_drawable);
		m_adapter.addItem(lItem);
	}
	
	/* * sort items depending on the menu item associated text
	 * 
	 * 
	 * */
	public void sortItems()
	{
		//sort items according to their text
		m_adapter.sort(new Comparator<PopupMenuItem>()
		{
			@Override
			public int compare(PopupMenuItem p_object1, PopupMenuItem p_object2)
			{
				// Comparison is case-insensitive. A null item text throws here, so every item
				// needs text before sorting.
				return (p_object1.getText().toLowerCase().compareTo(p_object2.getText().toLowerCase()));
			}
		});
		// Needed because the adapter's sort does not notify.
		m_adapter.notifyDataSetChanged();
	}
	
	/* * set the click listener to be called once the user selects an item of the menu
	 * 
	 * @param p_clickListener : the listener to be called once a model item is selected
	 * */
	public void setOnItemClickListener(AdapterView.OnItemClickListener p_clickListener)
	{
		// This must be set before the user clicks an item. The item click handler calls it without
		// a null check.
		m_clickListener = p_clickListener;
	}
	
	/* * handles the displaying of the popup menu
	 * 
	 * @param p_anchor : the view that cause the display of this menu (used for positionning)
	 * @param p_mainLayout : the layout of the screen to be used for position determination
	 * */
	public void show(View p_anchor, View p_mainLayout)
	{
		Rect lRect = new Rect();
		int[] location = new int[2];
	    boolean onTop = false, onBottom = false;
	    Rect viewRect = new Rect();
	    int width;
	    int height;
	    int x = 0;
	    int y = 0;

		//do not display an empty menu
		if (m_adapter.getCount() == 0)
			return;
		
		//get screen size
		m_screenRect = new Rect();        
		// This fills the visible part of the window in screen coordinates, which bounds all
		// placement below.
		p_mainLayout.getWindowVisibleDisplayFrame(m_screenRect);
		
		//set content view
		//get layout inflater
		LayoutInflater inflater = LayoutInflater.from(m_context);
		// The content is inflated again on every show, while the adapter and its items are reused.
		View rootViewPopupMenu = inflater.inflate(R.layout.popup_menu, null);
		//assign root view to its place holder
		setContentView(rootViewPopupMenu);
		
		//get list of menu items
		m_menuItemsListView = (ListView)getContentView().findViewById(R.id.listViewMenuItems);
		//assign our adapter for later use
		m_menuItemsListView.setAdapter(m_adapter);
		
		if (getContentView().findViewById(R.id.tabletLayout) != null)
		{
			//device is a tablet
		}
		// Being focusable and touchable outside lets the popup take key input and react to touches
		// outside its bounds.
		setFocusable(true);
		setTouchable(true);
        setOutsideTouchable(true);

		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);

	    //set callback for when an item is clicked
	    m_menuItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        {
        		//call listener assign by the user
        		m_clickListener.onItemClick(parent, view, position, id);
        		//close popup menu
	            dismiss();
	        }    
	    });
		
		// Measuring with spec 0 means unspecified size. Starting from item 0's own view makes the
		// >= test pass at i = 0, so lFirstItem is never left null. On equal widths the later item
		// wins.
		PopupMenuItem lFirstItem = null;
		
		//find the item with the largest width
		View lMaxView = m_adapter.getView(0, null, null);
		lMaxView.measure(0, 0);
        for (int i = 0; i < m_adapter.getCount(); i++)
        {
        	View lCurrent = m_adapter.getView(i, null, null);
        	lCurrent.measure(0, 0);
        	if (lCurrent.getMeasuredWidth() >= lMaxView.getMeasuredWidth())
        	{
        		lMaxView = lCurrent;
        		lFirstItem = m_adapter.getItem(i);
        	}
        }
        //put the item view with largest width first
        m_adapter.pushFront(lFirstItem);
        
        //MUST-CODE : this is necessary to get the size for later positionning
		m_menuItemsListView.measure (0, 0);
		// With an unspecified spec, ListView measures from its first child. That is why the widest
		// item was pushed to the front: the measured width then fits the widest row. The same item
		// now sits in the list twice, and removeItem(0) drops the front copy to restore the order.
		// The layout must give the list a background, or the next call throws.
		m_menuItemsListView.getBackground().setDither (true);
		//MUST-CODE : this is necessary to get the size for later positionning
		getContentView().measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		
		//put original first item back
		m_adapter.removeItem(0);
	
		//set background to be transparent
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	
		p_anchor.getLocationOnScreen(location);
	
		// Anchor bounds in screen coordinates, with its right and bottom padding excluded.
		lRect.set(location[0], location[1], location[0] + p_anchor.getWidth() - p_anchor.getPaddingRight(), location[1] + p_anchor.getHeight() - p_anchor.getPaddingBottom());
	
		//calculate height and with
		height = getContentView().getMeasuredHeight() + (m_menuItemsListView.getMeasuredHeight() + 1) * (m_adapter.getCount() - 1);
		// Height uses the height of a single measured row plus 1 pixel for each further row. For
		// example content 60, list 48 and 5 items give 60 + 49*4 = 256. Width adds a 30 pixel
		// margin.
		width = getContentView().getMeasuredWidth() + 30;
	
		//limit menu size to the window
		if (height > m_screenRect.height())
		{
			// Clamped to the visible frame, so the side checks below compare sizes that fit the
			// screen.
			height = m_screenRect.height();
		}
		if (width > m_screenRect.width())
		{
			width = m_screenRect.width();
		}
		
		//check that what is below is big enough
		if (height < (m_screenRect.bottom - lRect.bottom))
		{
			//display on bottom
			onBottom = true;
			//where starts the popup menu
			y = lRect.bottom;
		} 
		else if (height < (lRect.top - m_screenRect.top))	//check if what if on top is big enough
		{
			//display on top
			onTop = true;
			//where starts the popup menu
			y = lRect.top - height;
			
		} 
		else		//display in the biggest part of the screen
		{
			// When neither side fits, the popup takes the larger side and its height shrinks to
			// that side's size.
			if ((lRect.top - m_screenRect.top) < (m_screenRect.bottom - lRect.bottom))
			{
				onBottom = true;
				//where starts the popup menu
				y = lRect.bottom;
				//where ends the popup menu
				height = m_screenRect.bottom - lRect.bottom; 
			} 
			else
			{
				//display on top
				onTop = true;
				//where starts the popup menu
				y = m_screenRect.top;
				//where ends the popup menu
				height = lRect.top - m_screenRect.top;
			}
		}
	
		//set the height and the width of the popup menu
		setWidth(width);
		// Both sizes must be set before showAtLocation so the window uses them.
		setHeight(height);
		
		
		
		//check if the menu width is bigger than the screen size
		if (width >= m_screenRect.width())
		{
			//set it to the left of the screen
			x = m_screenRect.left;
		} 
		else																//screen size is big enough
		{
			//if there is enough room on the right to fit the menu horizontally centered
			if (((width / 2) - (lRect.width() / 2)) <= (m_screenRect.width() - lRect.right))
			{
				//if there is enough room to the left of the screen to fit the menu horizontally centered
				if (((width / 2) - (lRect.width() / 2)) <= lRect.left)
				{
					// This centres the popup on the anchor, e.g. anchor centre 200 and width 160
					// give x = 120.
					x = lRect.centerX() - width / 2;
				} 
				else													//not enough room to the left
				{
					//displays it at the left of the screen
					x = m_screenRect.left;
				}
			} 
			else
			{
				//not enought room to display menu horizontally centered
				//displays it at the right of the screen
				x = m_screenRect.width() - width;
			}
		}
		
		// Keeps the popup from starting off the top or left edge.
		if (y < 0)
			y = 0;
		
		if (x < 0)
			x = 0;
		
		//set view size
		viewRect.set(x, y, x + width, y + height);
		
		//set animation style (according to place where the menu must be displayed)
		prepareAnimationStyle(lRect, onTop, onBottom, viewRect);
	
		// With NO_GRAVITY, x and y are taken as offsets from the top-left corner.
		this.showAtLocation(p_anchor, Gravity.NO_GRAVITY, x, y);
	}
	
	/**
	 * The style is chosen by which popup edge lies closer to the matching anchor edge. With
	 * neither flag set, the current style is kept.
	 */
	private void prepareAnimationStyle(Rect lRect, boolean onTop, boolean onBottom, Rect viewRect)
	{
		if (onTop)
		{
			//set the animation depending on where the view comes from
			if (Math.abs(viewRect.left - lRect.left) < Math.abs(viewRect.right - lRect.right))
			{
				setAnimationStyle(R.style.AnimationBottomLeftTopRight);
			} 
			else					//comes from right
			{
				setAnimationStyle(R.style.AnimationBottomRightTopLeft);
			}
		} 
		else
			if (onBottom)
			{
				//set the animation depending on where the view comes from
				if (Math.abs(viewRect.left - lRect.left) < Math.abs(viewRect.right - lRect.right))
				{
					setAnimationStyle(R.style.AnimationTopLeftBottomRight);
				} 
				else							//comes from right
				{
					setAnimationStyle(R.style.AnimationTopRightBottomLeft);
				}
			}
	}
}
