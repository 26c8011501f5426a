/*
 * Empty type carried with each chat message as its data part.
 */
package GarleLin.Chat;

public class MessageData
{
}
