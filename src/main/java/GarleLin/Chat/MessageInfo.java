/*
 * Empty type carried with each chat message as its info part.
 */
package GarleLin.Chat;

public class MessageInfo
{
}
