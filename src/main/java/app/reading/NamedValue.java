/*
 * Pairs a display label with an integer index; the no-argument constructor leaves the label null
 * and the index zero.
 */
package app.reading;

/**
 * labelled integer value
 */
public class NamedValue {
    public String label;
    public int index;

    public NamedValue(){
    }

    public NamedValue(String _label, int _index){
        this.label = _label;
        this.index = _index;
    }
}
