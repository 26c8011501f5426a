/*
 * Empty type that the chat callbacks pass for one conversation.
 */
package GarleLin.Chat;

public class Conversation
{
}
