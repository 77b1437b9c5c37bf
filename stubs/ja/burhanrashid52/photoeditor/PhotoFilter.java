// Stand-in for the PhotoEditor library (ja.burhanrashid52:photoeditor, not on Maven Central): the
// filter type named by the image editor's FilterListener. The app uses no filter value itself.
package ja.burhanrashid52.photoeditor;

public enum PhotoFilter {
    NONE
}
