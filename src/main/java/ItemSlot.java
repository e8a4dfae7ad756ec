/**
 * A node of the UI tree. MainCanvas preallocates 250 of them in {@code uiNodes}; a node has a
 * parent, children, a position, a size, flags and per-node int arrays.
 */
public class ItemSlot {
   public int id;
   public int parentId;
   public int[] childIds;
   public int childCount;
   public int x;
   public int y;
   public int width;
   public int height;
   public int flags;
   public int[] stats;
   public int[] refIds;
   public int refCount;
   public int[] linkIds;
   public int linkCount;
   public int[] sideData;
   public int[] extras;
   public String label;
   public int mode;
   public int kind;
   public int phase;
   public int level;
   public int lastUseTime;
   public int cooldownMs;
   public int color;
   // Set when the node goes back to the free list, cleared when it is allocated.
   public boolean active;
   public int priority;
   public int state;
   public int eventMask;
   public int quality;
   public boolean hidden;
   public int[] itemCode;
}
