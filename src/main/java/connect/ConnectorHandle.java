package connect;

/**
 * Handle of a reader connection kept by BT_DEVICE (field type only).
 */
public class ConnectorHandle {
}
