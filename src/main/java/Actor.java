/**
 * A key binding: when one of the keys in {@link #trigger} is pressed, the node
 * {@link #targetId} is acted on with {@link #actionType}. MainCanvas keeps 25 of them.
 */
public class Actor {
   public int targetId;
   /**
    * Per the class comment, this one int can stand for more than one key.
    */
   public int trigger;
   public int actionType;
   public int time;
}
