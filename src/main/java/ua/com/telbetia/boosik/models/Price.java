/*
 * Holds the cost parts of a delivery and derives the main price from them on demand; tips are
 * stored apart and never enter that sum.
 */
package ua.com.telbetia.boosik.models;

public class Price {

    private int main = 0;
    private int tips = 0;
    private int insurancePart = 0;
    private double kmPart = 0;
    private double fragilePart = 0;
    private double refrigeratorPart = 0;
    /**
     * Multiplies only kmPart in getMain; the other parts are added unscaled. The default of 1
     * leaves kmPart unchanged.
     */
    private double localityCoefficient = 1;
    private int loadersPart = 0;

    public Price() {
    }

    public Price(int main, int tips) {
        this.main = main;
        this.tips = tips;
    }

    public int getMain() {
        // Recomputed and stored on every call, replacing any value from setMain or the
        // constructor: kmPart 100.4 at coefficient 1.5 gives 150.6, plus insurancePart 10 gives
        // 160.6, and Math.ceil rounds it up to 161. All parts at their defaults give 0.
        main = (int)Math.ceil(kmPart*localityCoefficient + insurancePart + fragilePart + refrigeratorPart + loadersPart);
        return main;
    }

    public void setMain(int main) {
        this.main = main;
    }

    public int getInsurancePart() {
        return insurancePart;
    }

    public void setInsurancePart(int insurancePart) {
        this.insurancePart = insurancePart;
    }

    public int getTips() {
        return tips;
    }

    public void setTips(int tips) {
        this.tips = tips;
    }

    public double getFragilePart() {
        return fragilePart;
    }

    public void setFragilePart(double fragilePart) {
        this.fragilePart = fragilePart;
    }

    public double getRefrigeratorPart() {
        return refrigeratorPart;
    }

    public void setRefrigeratorPart(double refrigeratorPart) {
        this.refrigeratorPart = refrigeratorPart;
    }

    public double getLocalityCoefficient() {
        return localityCoefficient;
    }

    public void setLocalityCoefficient(double localityCoefficient) {
        this.localityCoefficient = localityCoefficient;
    }

    public int getLoadersPart() {
        return loadersPart;
    }

    public void setLoadersPart(int loadersPart) {
        this.loadersPart = loadersPart;
    }

    public double getKmPart() {
        return kmPart;
    }

    public void setKmPart(double kmPart) {
        this.kmPart = kmPart;
    }
}
