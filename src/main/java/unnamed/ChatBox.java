/*
 * The chat input box; its field is the chat message.
 */
package unnamed;

public class ChatBox {
    InputField input;
}
