import javax.microedition.lcdui.Graphics;

/*****************************************************************
 * The Drawable interface represents a simple draw operation to
 * be executed inside a paint method.
 *****************************************************************/
public interface Drawable {
	
	/** Draw this drawable */
	public void paint(Graphics g);
	
	/** Set the alpha level */
	public void setAlpha(int alpha);
	
	/** Reset the drawable state */
	public void reset();
	
	/** Update the drawable state */
	public void update();
	
	/** State of the drawable operation */
	public boolean isVisible();
}
