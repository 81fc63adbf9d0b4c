// Stand-in for the platform: the button the user pressed in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
