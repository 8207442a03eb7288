// Stand-in for the host platform's QFilter (signatures only until its issue gives it behaviour).
package kd.bos.orm.query;

public class QFilter {
	public QFilter(String text, String text2, Object value) {
		throw new UnsupportedOperationException();
	}

	public QFilter and(QFilter qFilter) {
		throw new UnsupportedOperationException();
	}

	public QFilter and(String text, String text2, Object value) {
		throw new UnsupportedOperationException();
	}

	public QFilter or(QFilter qFilter) {
		throw new UnsupportedOperationException();
	}

	public String getCP() {
		throw new UnsupportedOperationException();
	}

	public String getProperty() {
		throw new UnsupportedOperationException();
	}

	public Object getValue() {
		throw new UnsupportedOperationException();
	}

	public QFilter or(String text, String text2, Object value) {
		throw new UnsupportedOperationException();
	}
}
