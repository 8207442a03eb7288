// Replacement for the base platform's value conversions (D): null-tolerant casts to text, numbers, booleans and times.
package kd.isc.iscb.util.dt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class D {
	public static final Charset UTF_8 = java.nio.charset.StandardCharsets.UTF_8;

	public static double d(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		BigDecimal n = n(value);
		return n == null ? 0 : n.doubleValue();
	}

	public static int i(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		BigDecimal n = n(value);
		return n == null ? 0 : n.intValue();
	}

	public static long l(Object value) {
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return ((Number) value).longValue();
		}
		BigDecimal n = n(value);
		return n == null ? 0 : n.longValue();
	}

	/**
	 * Null and blank text give null; booleans count as 1 and 0, times as their milliseconds.
	 */
	public static BigDecimal n(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		} else if (value instanceof Double || value instanceof Float) {
			return BigDecimal.valueOf(((Number) value).doubleValue());
		} else if (value instanceof java.math.BigInteger) {
			return new BigDecimal((java.math.BigInteger) value);
		} else if (value instanceof Number) {
			return BigDecimal.valueOf(((Number) value).longValue());
		} else if (value instanceof Boolean) {
			return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		} else if (value instanceof Date || value instanceof Calendar) {
			return BigDecimal.valueOf(t(value).getTime());
		}
		String s = s(value).trim();
		if (s.isEmpty()) {
			return null;
		}
		if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
			return x(s) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		return new BigDecimal(s);
	}

	/**
	 * Null and blank text give null; decimals are written without exponent, dates as yyyy-MM-dd
	 * HH:mm:ss, large text and binary columns are read out.
	 */
	public static String s(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof String) {
			return ((String) value).trim().isEmpty() ? null : (String) value;
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		} else if (value instanceof java.sql.Date || value instanceof Time) {
			return value.toString();
		} else if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		} else if (value instanceof char[]) {
			return new String((char[]) value);
		} else if (value instanceof byte[]) {
			return new String((byte[]) value, UTF_8);
		} else if (value instanceof Clob) {
			return readClob((Clob) value);
		} else if (value instanceof Blob) {
			return new String(readBlob((Blob) value), UTF_8);
		}
		return value.toString();
	}

	/**
	 * Null or blank text gives the default.
	 */
	public static String s(String value, String defaultValue) {
		return value == null || value.trim().isEmpty() ? defaultValue : value;
	}

	/**
	 * An interrupt ends the wait early and is kept on the thread.
	 */
	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Accepts times, milliseconds and text such as "2024-01-31 10:20:30[.123]", "2024-01-31",
	 * "2024-01-31T10:20:30[Z]" or "2024/01/31 10:20"; null and blank text give null.
	 */
	public static Timestamp t(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof Timestamp) {
			return (Timestamp) value;
		} else if (value instanceof Date) {
			return new Timestamp(((Date) value).getTime());
		} else if (value instanceof Calendar) {
			return new Timestamp(((Calendar) value).getTimeInMillis());
		} else if (value instanceof Number) {
			return new Timestamp(((Number) value).longValue());
		} else if (value instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime) value);
		} else if (value instanceof LocalDate) {
			return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
		} else if (value instanceof Instant) {
			return Timestamp.from((Instant) value);
		} else if (value instanceof ZonedDateTime) {
			return Timestamp.from(((ZonedDateTime) value).toInstant());
		} else if (value instanceof OffsetDateTime) {
			return Timestamp.from(((OffsetDateTime) value).toInstant());
		}
		String s = s(value).trim();
		if (s.isEmpty()) {
			return null;
		}
		return parseTime(s);
	}

	private static Timestamp parseTime(String s) {
		if (s.chars().allMatch(Character::isDigit) && s.length() > 8) {
			return new Timestamp(Long.parseLong(s));
		}
		String text = s.replace('/', '-');
		int tz = text.indexOf('T');
		if (tz > 0 && (text.endsWith("Z") || text.lastIndexOf('+') > tz || text.lastIndexOf('-') > tz)) {
			try {
				return Timestamp.from(OffsetDateTime.parse(text.endsWith("Z") ? text.substring(0, text.length() - 1) + "+00:00" : text).toInstant());
			} catch (DateTimeParseException e) {
				// not an ISO time with offset: tried below as a local time
			}
		}
		text = text.replace('T', ' ');
		try {
			if (text.length() <= 10 && text.indexOf(':') < 0) {
				return Timestamp.valueOf(LocalDate.parse(normalizeDate(text)).atStartOfDay());
			}
			if (text.indexOf('-') < 0) {
				return Timestamp.valueOf(LocalDate.now().atTime(LocalTime.parse(text)));
			}
			int space = text.indexOf(' ');
			String date = normalizeDate(text.substring(0, space));
			String time = text.substring(space + 1).trim();
			if (time.length() == 5) {
				time = time + ":00";
			}
			return Timestamp.valueOf(date + ' ' + time);
		} catch (RuntimeException e) {
			try {
				// the text of java.util.Date.toString()
				return new Timestamp(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(s).getTime());
			} catch (ParseException e2) {
				throw new IllegalArgumentException("Not a date or time: " + s, e);
			}
		}
	}

	private static String normalizeDate(String date) {
		String[] parts = date.split("-");
		if (parts.length != 3) {
			throw new IllegalArgumentException(date);
		}
		return String.format("%04d-%02d-%02d", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}

	/**
	 * Null, false, 0 and the texts "false", "0" and "" give false; true, non-zero numbers and the
	 * texts "true" and "1" give true.
	 */
	public static boolean x(Object value) {
		if (value == null) {
			return false;
		} else if (value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof Number) {
			return n(value).signum() != 0;
		}
		String s = s(value).trim();
		if (s.isEmpty() || "false".equalsIgnoreCase(s) || "0".equals(s)) {
			return false;
		} else if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
			return true;
		}
		throw new IllegalArgumentException("Not a boolean value: " + s);
	}

	/**
	 * A modifiable list of the items.
	 */
	@SafeVarargs
	public static <T> List<T> asList(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}

	private static String readClob(Clob clob) {
		try (Reader in = clob.getCharacterStream()) {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
				sb.append(buf, 0, n);
			}
			return sb.toString();
		} catch (SQLException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] readBlob(Blob blob) {
		try (InputStream in = blob.getBinaryStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		} catch (SQLException | IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
