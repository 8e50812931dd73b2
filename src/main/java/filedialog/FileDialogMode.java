package filedialog;

// What the file dialog is opened for.
public enum FileDialogMode {
    LOAD
}
