package filedialog;

// Receives the absolute path of the file picked in a FileDialog.
public interface FileSelectedListener {
    void onFileSelected(String path);
}
