/**
 * A node of the UI tree. MainCanvas preallocates 250 of them in {@code uiNodes}; a node has a
 * parent, children, a position, a size, flags and per-node int arrays.
 */
public class ItemSlot {
   public int id;
   public int parentId;
   public int[] childIds;
   /**
    * Only the first childCount entries of childIds are in use. PauseTest walks them in order to
    * find which child is on top, and Phone.menuLabels reads them as menu items.
    */
   public int childCount;
   public int x;
   public int y;
   public int width;
   public int height;
   public int flags;
   public int[] motionState;
   public int[] refIds;
   public int refCount;
   public int[] linkIds;
   public int linkCount;
   public int[] eventTimes;
   public int[] extras;
   public String label;
   public int mode;
   public int kind;
   public int phase;
   public int level;
   public int removalStart;
   public int removalDelay;
   public int color;
   // Set when the node goes back to the free list, cleared when it is allocated.
   public boolean isFree;
   public int priority;
   public int state;
   public int eventMask;
   public int quality;
   public boolean hidden;
   public int[] itemCode;
}
