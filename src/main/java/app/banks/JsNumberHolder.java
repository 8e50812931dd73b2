/*
 * A mutable holder for one double, read through getValue and replaced through setValue.
 */
package app.banks;

public class JsNumberHolder {
    private double value;
    public JsNumberHolder(double v) {
        this.value = v;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
