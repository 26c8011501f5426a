package GarleLin;

/**
 * A point in time as the engine passes it to the chat callbacks.
 */
public class UtcDate
{
}
