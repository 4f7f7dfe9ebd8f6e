/*
 * Callback that receives a buffer message together with the object that sent it.
 */
package unnamed;

public interface MessageHandler {

	void onMessage(Object sender, Buffer message);
}
