package jp.ac.selvevik.is.infobio;

import org.jfree.data.DomainOrder;
import org.jfree.data.general.AbstractSeriesDataset;
import org.jfree.data.xy.XYDataset;

class IsotopeXYDataset extends AbstractSeriesDataset implements XYDataset {

    double[] mass = {812.0, 813.0, 814.0, 815.0, 816.0};
    double[] intensity = {0.1, 0.8, 0.7, 0.8, 1.0};
    double fwhm = 5000;

    /**
     * Arrays are kept as passed. Series count comes from mass, so intensity needs at least as many
     * entries.
     */
    public IsotopeXYDataset(double[] mass, double[] intensity) {
        this.mass = mass;
        this.intensity = intensity;
    }

    public int getItemCount(int series) {
        // Items 0 to 199, so x actually ends at mass + 0.99.
        return 200;
    }

    // samples a window from mass - 1 to mass + 1 in steps of 0.01
    public double getXValue(int series, int item) {
        return item / 100.0 + mass[series] - 1;
    }

    // Gaussian-shaped peak centred on the series mass, scaled by its intensity
    public double getYValue(int series, int item) {
        double x = item / 100.0 + mass[series] - 1;
        // Width scales with x: near 813 a point 0.0813 from centre drops to e^-1 of the peak. Item
        // 100 lands exactly on the centre, giving intensity times 100.
        return Math.exp(-1 * Math.pow((x - mass[series]) / (x / 10000.0), 2)) * intensity[series] * 100;
    }

    public int getSeriesCount() {
        return mass.length;
    }

    public Comparable getSeriesKey(int series) {
        if (series == 0) {
            return "Monoisotopic";
        } else if (series == 1) {
            return "1st isotopic";
        } else if (series == 2) {
            return "2nd isotopic";
        } else if (series == 3) {
            return "3rd isotopic";
        } else {
            return series + "th isotopic";
        }
    }

    public Number getX(int series, int item) {
        return getXValue(series, item);
    }

    public Number getY(int series, int item) {
        return getYValue(series, item);
    }

    public org.jfree.data.DomainOrder getDomainOrder() {
        return DomainOrder.NONE;
    }
}
