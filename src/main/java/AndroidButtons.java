/*
 * Lets native code build rows of image buttons by integer handle and show them on screen. Layouts
 * are TableRow objects with RelativeLayout params, and buttons are static or animated
 * AndroidButton objects built on the OS thread. AndroidButtonsAdd puts each button into its own
 * bottom-centred cell in a row. Showing a layout attaches its row at given margins to one shared
 * full-screen container and starts its buttons, while hiding stops them and detaches the row.
 * Clicks are mapped from the view back to a button handle and sent to native AndroidButtonClick.
 * Destroy methods store null instead of removing the key.
 */
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.garbevel.android.buttons.AndroidButton;
import com.garbevel.android.buttons.AndroidButtonAnimated;
import com.garbevel.android.buttons.AndroidButtonStatic;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class AndroidButtons implements View.OnClickListener {

   // ------------------------------- TRACE -------------------------------

   public static void Trace(String msg)
   {
   }

   /**
    * Holds a row that contains the button cells, its size and position params inside the
    * container, and the handles of the buttons added to it. That handle set lets the row's buttons
    * be started and stopped together.
    */
   class AndroidButtonsLayout {
      TableRow row;
      RelativeLayout.LayoutParams params;
      Set<Integer> buttons;
   }

   // ------------------------------- VARIABLES -------------------------------

   private Map<Integer, AndroidButton> m_ButtonHandles;
   /**
    * Entries are written by tasks on the OS thread and read on the calling thread, which is why
    * both maps are synchronized.
    */
   private Map<Integer, AndroidButtonsLayout> m_LayoutHandles;
   /**
    * Button and layout handles start at 1, never repeat, and use -1 for "not found".
    */
   int m_LastButtonHandle = 1;
   int m_LastLayoutHandle = 1;
   RelativeLayout m_Container;

   final boolean DoPreScale = false;
   final float PreScale = 2;

   // ------------------------------- CONSTRUCTOR -------------------------------

   AndroidButtons () {
      // Both maps are wrapped as synchronized because creation tasks on the OS thread store
      // entries while callers look them up.
      m_ButtonHandles = Collections.synchronizedMap ( new HashMap<Integer,AndroidButton>() );
      m_LayoutHandles = Collections.synchronizedMap ( new HashMap<Integer,AndroidButtonsLayout>() );
   }

   // ------------------------------- BUTTON LAYOUT -------------------------------

   public int AndroidButtonsCreateLayout (int type, final int w, final int h) {
      // The handle is returned before the layout exists, so calls made before the posted task has
      // run may find no layout.
      final int handle = m_LastLayoutHandle++;

      Trace("CreateLayout with type: " + type + "; Handle=" + handle);

      LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() {

         public void run () {
            AndroidButtonsLayout lyt = new AndroidButtonsLayout();
            
            lyt.row = new TableRow(LoaderAPI.getActivity());
            // A width or height of 0 here stops ShowLayout from ever attaching the row.
            lyt.params = new RelativeLayout.LayoutParams(w, h);
            
            lyt.buttons =  new HashSet<Integer>();
            
            synchronized (m_LayoutHandles) {
               m_LayoutHandles.put(handle, lyt);
            }
            Trace("CreateLayout done : " + handle);
         }
      });

      Trace("Layout creation complete");
      
      return handle;
   }
   
   public int AndroidButtonsCreateButton (final int type) {
      // Any type other than 0 or 1 leaves but null, so the Hide call below throws and the handle
      // never gets an entry.
      final int handle = m_LastButtonHandle++;
      
      Trace("CreateButton with type: " + type + "; Handle=" + handle);
      
      // Passing this as the listener sends every button click to onClick.
      final View.OnClickListener listener = this;
      
      LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() {

         public void run () {

            AndroidButton but = null;
            switch (type) {
            case 0:
               but = new AndroidButtonStatic(LoaderAPI.getActivity(), listener);
               break;
            case 1:
               but = new AndroidButtonAnimated(LoaderAPI.getActivity(), listener);
               break;
            }
                        
            but.Hide();
            
            synchronized (m_ButtonHandles) {
               m_ButtonHandles.put(handle, but);
            }
            Trace("CreateButton done : " + handle);
         }
      });

      Trace("Button creation complete");

      return handle;
    }
   
   
   /**
    * The drawable is looked up by name in the app's drawable resources, and duration is passed
    * through to the button unchanged.
    */
   public int AndroidButtonsAddImageToButton(int handle, final String source, final int duration) {
      
      Trace("AddImage " + source + "; To button " + handle); 

      final AndroidButton but = findButton(handle);
      if (but == null) {
         return 1;
      }
      
      LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() {

         public void run () {
             final Resources resources = LoaderAPI.getActivity().getResources();
             final String packageName = LoaderAPI.getActivity().getPackageName();
             final int drawableID = resources.getIdentifier(source, "drawable", packageName);
             final Drawable drawable = resources.getDrawable(drawableID);
             
             but.AddImage(drawable, duration);
         }
      });
      
      Trace("Add image complete");

      return 0;
   }

   public int AndroidButtonsAdd (final int layoutHandle, final int buttonHandle) {
      Trace("Button " + buttonHandle + " add to layout " + layoutHandle);

      final AndroidButtonsLayout lyt = findLayout(layoutHandle);
      final AndroidButton but = findButton(buttonHandle);
      if (lyt == null || but == null) {
         return 1;
      }

      // Each button gets its own cell with weight 1, so the cells share the row's width equally.
      final TableRow.LayoutParams cellParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT, 1);
      final TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      
      final LinearLayout cell = new LinearLayout(LoaderAPI.getActivity());
      
      // The button sits at the bottom centre of its cell.
      cell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
      
      // The cell is built on the calling thread and attached on the OS thread. Buttons added to a
      // row that is already shown are not started, because ShowLayout starts buttons only when it
      // attaches the row.
      LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() {

         public void run () {
            lyt.row.addView(cell, cellParams);
            cell.addView(but.view, params);
            
            // remember to which layout this button belongs
            lyt.buttons.add(buttonHandle);
         }
      });
      
      return 0;
   }
   
   /**
    * Hides the layout (stopping its buttons and detaching the row), then nulls its entry. The
    * buttons keep their own valid handles.
    */
   public int AndroidButtonsDestroyLayout (final int handle) {
         
      final AndroidButtonsLayout lyt = findLayout(handle);
      if (lyt == null) {
         return 1;
      }
      
      AndroidButtonsHideLayout(handle);
      synchronized (m_LayoutHandles) {
    	  m_LayoutHandles.put(handle, null);
    	}
    	return 0;
   }
   
   /**
    * Only nulls the entry, so the view stays in any row it was added to. Layout show and hide then
    * skip the button because findButton returns null for it.
    */
   public int AndroidButtonsDestroyButton(int handle)
   {
	   final AndroidButton button = findButton(handle);
	   if(button == null)return 1;
	   synchronized (m_ButtonHandles) {
	         m_ButtonHandles.put(handle, null);
	      }
	   return 0;
   }
   
   /**
    * Returns 1 for unknown or destroyed handles; otherwise hiding is posted.
    */
   public int AndroidButtonsHideButton(int handle)
   {
	   final AndroidButton button = findButton(handle);
	   if(button != null){
	   LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() {

	         public void run () {
	        	 button.Hide();
	         }
	   });}
	   else return 1;
	return 0;
   }

   /**
    * Returns 1 for unknown or destroyed handles; otherwise showing is posted.
    */
   public int AndroidButtonsShowButton(int handle){
	   final AndroidButton button = findButton(handle);
	   if(button == null)return 1;
	   LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() {
		   public void run () {
			   button.Show();}
	   });
	   return 0;
   }
   /**
    * The row keeps its cells after being detached, so a later show attaches the same buttons
    * again.
    */
   public int AndroidButtonsHideLayout (int handle) {

      
      final AndroidButtonsLayout lyt = findLayout(handle);
      if (lyt == null) {
         return 1;
      }
      
      LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() {

         public void run () {
            
            // stop all buttons in this layout
            for (int btnHandle : lyt.buttons) {
               final AndroidButton but = findButton(btnHandle);
               if (but != null) {
                  but.Stop();
               }
            }
            
            Trace("removing layout");
            
            // The parent is null when the row was never shown or is already hidden; in that case
            // the buttons are still stopped.
            ViewGroup parent = (ViewGroup) lyt.row.getParent();
            if (parent != null) {
               parent.removeView(lyt.row);
            }
         }
      });

      return 0;
   }
   
   /**
    * If the row is already attached, only its margins change and the buttons are not restarted.
    * For example, showing at (10,20) and then at (30,40) moves the row but calls Start once.
    */
   public int AndroidButtonsShowLayout (final int handle, final int x, final int y) {
      Trace("AndroidButtonsShowLayout. Layout " + handle + "; X=" + x + "; Y=" + y);

      final AndroidButtonsLayout lyt = findLayout(handle);
      if (lyt == null) {
         return 1;
      }

      LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() {

         public void run () {

            if (m_Container == null) {
               m_Container = new RelativeLayout(LoaderAPI.getActivity());
               LoaderAPI.getActivity().addContentView( m_Container, new ViewGroup.LayoutParams( 
            		   ViewGroup.LayoutParams.MATCH_PARENT,
            		   ViewGroup.LayoutParams.MATCH_PARENT ) );
            }

            // The shared params object is updated in place and then reapplied or used for
            // attaching.
            lyt.params.leftMargin = x;
            lyt.params.topMargin = y;
            
            if (lyt.row.getParent() != null) {
               lyt.row.setLayoutParams(lyt.params);
            } else if (lyt.params.width != 0 && lyt.params.height != 0) {
	            Trace("m_Container.addView(lay.row, lay.params);");

	            m_Container.addView(lyt.row, lyt.params);
	            
				// start all buttons in this layout
				for (int btnHandle : lyt.buttons) {
					final AndroidButton but = findButton(btnHandle);
					if (but != null) {
						but.Start();
					}
				}
			}
         }
      });

      return 0;
   }
   
   
   // ------------------------------- HELPERS -------------------------------

   // Looks up a button by its handle
   private AndroidButton findButton(int handle) {
      AndroidButton obj = null;
      synchronized (m_ButtonHandles) {
         obj = m_ButtonHandles.get(handle);
         if (obj == null) {
            Trace("Invalid handle: " + handle);
            Trace(LoaderAPI.getStackTrace());
         }
      }
      return obj;
   }

   /**
    * Reference scan; if several entries matched, the last one iterated would win, and -1 means no
    * match.
    */
   private int findHandle (AndroidButton button) {
      synchronized (m_ButtonHandles) {
         int handle = -1;
         for (int i : m_ButtonHandles.keySet()) {
            AndroidButton obj = m_ButtonHandles.get(i);
            if (obj == button) {
               handle = i;
            }
         }

         if (handle == -1) {
            Trace("Cannot find handle for Button");
            Trace(LoaderAPI.getStackTrace());
         }
         return handle;
      }            
   }
 
   // Looks up a layout by its handle
   private AndroidButtonsLayout findLayout(int handle) {
      synchronized (m_LayoutHandles) {
         AndroidButtonsLayout obj = m_LayoutHandles.get(handle);
         if (obj == null) {
            Trace("Invalid handle: " + handle);
            Trace(LoaderAPI.getStackTrace());
         }
         return obj;
      }
   }

   /**
    * Reference scan over the layouts; -1 means no match.
    */
   private int findHandle (AndroidButtonsLayout lyt) {
      synchronized (m_LayoutHandles) {
         int handle = -1;
         for (int i : m_LayoutHandles.keySet()) {
            AndroidButtonsLayout obj = m_LayoutHandles.get(i);
            if (obj == lyt) {
               handle = i;
            }
         }

         if (handle == -1) {
            Trace("Cannot find handle for Layout");
            Trace(LoaderAPI.getStackTrace());
         }
         return handle;
      }            
   }
 
   /**
    * Skips destroyed entries. A click on a view whose button was destroyed therefore yields -1.
    */
   private int findHandle (View view) {
      synchronized (m_ButtonHandles) {
         int handle = -1;
         for (int i : m_ButtonHandles.keySet()) {
            AndroidButton obj = m_ButtonHandles.get(i);
            if (obj != null && obj.view == view) {
               handle = i;
            }
         }

         if (handle == -1) {
            Trace("Cannot find handle for View");
            Trace(LoaderAPI.getStackTrace());
         }
         return handle;
      }            
   }

   @Override
   public void onClick (View view) {
      // Sends the button's handle to native code, or -1 when the view maps to no live button.
      AndroidButtonClick(findHandle(view));
   }
   
   // ------------------------------- CALLBACKS -------------------------------

   native boolean AndroidButtonClick(int handle);

}
