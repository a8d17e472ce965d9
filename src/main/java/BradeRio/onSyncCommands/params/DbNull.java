package BradeRio.onSyncCommands.params;

/**
 * Marker value for a database NULL.
 */
public class DbNull {
}
