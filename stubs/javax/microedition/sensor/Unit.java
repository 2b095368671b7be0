// Stand-in for the JSR-256 class javax.microedition.sensor.Unit.
package javax.microedition.sensor;

public final class Unit {
	private final String symbol;

	private Unit(String symbol) {
		this.symbol = symbol;
	}

	public static Unit getUnit(String symbol) {
		return new Unit(symbol);
	}

	public String toString() {
		return symbol;
	}
}
