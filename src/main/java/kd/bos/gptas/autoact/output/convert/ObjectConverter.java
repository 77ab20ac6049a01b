/*
 * Converts an arbitrary value to a requested Java class without involving a model. convert first
 * returns values that already fit, then uses a converter registered for the exact target class,
 * then handles MessageStream text, and finally round-trips compound values through JSON.
 * Conversions it cannot make surface as ClassCastException, which LLMConverter takes as the signal
 * to ask the model instead.
 */
package kd.bos.gptas.autoact.output.convert;

import com.alibaba.fastjson.JSONException;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.gptas.autoact.message.BufferedMessageStream;
import kd.bos.gptas.autoact.message.MessageStream;
import kd.bos.gptas.autoact.util.DateUtil;
import kd.bos.gptas.autoact.util.JsonUtil;

public final class ObjectConverter {

    /**
     * Shared boxed zeros returned by the numeric converters for null or empty-string input.
     */
    public static final BigDecimal ZERO_BIGDECIMAL = BigDecimal.ZERO;
    public static final Long ZERO_LONG = 0L;
    public static final Integer ZERO_INTEGER = 0;
    public static final Double ZERO_DOUBLE = new Double(0);
    public static final Float ZERO_FLOAT = new Float(0);
    public static final Short ZERO_SHORT = ((short) 0);
    public static final Byte ZERO_BYTE = ((byte) 0);

    /**
     * Keyed by exact class, with boxed and primitive forms sharing one converter; filled once in
     * the static block and only read afterwards.
     */
    private static Map<Class<?>, Converter<?>> converterMap = new HashMap<>();

    static {
        converterMap.put(String.class, new StringConverter());
        LongConverter longc = new LongConverter();
        converterMap.put(Long.class, longc); converterMap.put(long.class, longc);
        IntegerConverter intc = new IntegerConverter();
        converterMap.put(Integer.class, intc); converterMap.put(int.class, intc);
        ShortConverter shortc = new ShortConverter();
        converterMap.put(Short.class, shortc); converterMap.put(short.class, shortc);
        FloatConverter floatc = new FloatConverter();
        converterMap.put(Float.class, floatc); converterMap.put(float.class, floatc);
        DoubleConverter doublec = new DoubleConverter();
        converterMap.put(Double.class, doublec); converterMap.put(double.class, doublec);
        ByteConverter bytec = new ByteConverter();
        converterMap.put(Byte.class, bytec); converterMap.put(byte.class, bytec);
        BooleanConverter booleanc = new BooleanConverter();
        converterMap.put(Boolean.class, booleanc); converterMap.put(boolean.class, booleanc);
        CharConverter charc = new CharConverter();
        converterMap.put(Character.class, charc); converterMap.put(char.class, charc);
        converterMap.put(BigDecimal.class, new BigDecimalConverter());
        DateConverter datec = new DateConverter();
        // Only java.util.Date itself maps to DateConverter; its SQL subclasses get their own
        // converters so the result has the requested subtype.
        converterMap.put(Date.class, datec);
        // 处理 SQL 类型
        converterMap.put(Timestamp.class, new SQLTimestampConverter());
        converterMap.put(java.sql.Date.class, new SQLDateConverter());
        converterMap.put(Time.class, new SQLTimeConverter());
    }

    /**
     * An Object or null target, or a value already of the target type, is returned as is; for
     * example a java.sql.Timestamp asked for as Date is not copied.
     */
    public static <T> T convert(Object value, Class<T> cls) throws ClassCastException {
        if(cls == null || cls == Object.class || (value != null && cls.isAssignableFrom(value.getClass()))) {
            return (T) value;
        }
        // Lookup is by exact class, so only the registered types reach a converter; a null value
        // still goes to it, which is how int.class gets 0 for null.
        Converter<T> converter = (Converter<T>) converterMap.get(cls);
        if(converter != null) {
            return converter.convert(value);
        }
        // Past this point the target has no converter, so null stays null.
        if(value == null) {
            return null;
        }
        // A stream is replaced by its fetched text before the remaining checks.
        if(value instanceof MessageStream) {
            value = ((MessageStream) value).fetch();
        }
        if(cls == String.class) {
            return (T) String.valueOf(value);
        }
        if(MessageStream.class.isAssignableFrom(cls)) {
            return (T) new BufferedMessageStream(String.valueOf(value));
        }

        // Strings, numbers, booleans, dates and arrays cannot be mapped onto an unregistered
        // class, for example "abc" to a bean type, so this is reported as ClassCastException.
        if(InvokeDataType.isSingleValue(value, false)) {
            throw new ClassCastException("Can't convert to " + cls.getName() + ": " + value);
        }

        // Compound values such as maps and beans are serialized to JSON and parsed back as cls; a
        // JSON error is rethrown as ClassCastException so callers handle it like the other
        // failures.
        try {
            return (T)JsonUtil.parseObject(JsonUtil.toJSONString(value), cls);
        } catch (JSONException e) {
            throw new ClassCastException(e.getMessage());
        }
    }

    interface Converter<T> {
        T convert(Object value);
    }

    static class StringConverter implements Converter<String> {
        @Override
        public String convert(Object value) {
            if(value == null) {
                return null;
            }
            if(value instanceof MessageStream) {
                return ((MessageStream) value).fetch();
            }
            return String.valueOf(value);
        }
    }

    static class LongConverter implements Converter<Long> {
        @Override
        public Long convert(Object value) {
            // A Number is narrowed with longValue, so 3.9 becomes 3; other values go through
            // Long.parseLong, which throws NumberFormatException on text such as "3.9".
            if(value == null || (value instanceof String && ((String) value).length() == 0)) {
                return ZERO_LONG;
            }
            if(value instanceof Number) {
                return ((Number) value).longValue();
            }
            return Long.parseLong(String.valueOf(value));
        }
    }

    static class IntegerConverter implements Converter<Integer> {
        @Override
        public Integer convert(Object value) {
            // intValue keeps only the low 32 bits, so a Long of 4294967297 becomes 1.
            if(value == null || (value instanceof String && ((String) value).length() == 0)) {
                return ZERO_INTEGER;
            }
            if(value instanceof Number) {
                return ((Number) value).intValue();
            }
            return Integer.parseInt(String.valueOf(value));
        }
    }

    static class FloatConverter implements Converter<Float> {
        @Override
        public Float convert(Object value) {
            if(value == null || (value instanceof String && ((String) value).length() == 0)) {
                return ZERO_FLOAT;
            }
            if(value instanceof Number) {
                return ((Number) value).floatValue();
            }
            return Float.parseFloat(String.valueOf(value));
        }
    }

    static class DoubleConverter implements Converter<Double> {
        @Override
        public Double convert(Object value) {
            if(value == null || (value instanceof String && ((String) value).length() == 0)) {
                return ZERO_DOUBLE;
            }
            if(value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            return Double.parseDouble(String.valueOf(value));
        }
    }

    static class ShortConverter implements Converter<Short> {
        @Override
        public Short convert(Object value) {
            // shortValue wraps as well, so 70000 becomes 4464.
            if(value == null || (value instanceof String && ((String) value).length() == 0)) {
                return ZERO_SHORT;
            }
            if(value instanceof Number) {
                return ((Number) value).shortValue();
            }
            return Short.parseShort(String.valueOf(value));
        }
    }

    static class BooleanConverter implements Converter<Boolean> {
        @Override
        public Boolean convert(Object value) {
            // null gives false, "1" after trimming gives true, and other text is true only if it
            // equals "true" ignoring case, so "yes" and "0" give false.
            if(value == null) {
                return false;
            }
            if(value instanceof Boolean) {
                return (Boolean)value;
            }
            String s = String.valueOf(value).trim();
            if("1".equals(s)) {
                return true;
            }
            return Boolean.valueOf(s);
        }
    }

    static class CharConverter implements Converter<Character> {
        @Override
        public Character convert(Object value) {
            // Only the first character of a non-empty string is kept, so "yes" gives 'y'; anything
            // else, including null, "" and numbers, gives null.
            if(value instanceof String && ((String) value).length() > 0) {
                return ((String) value).charAt(0);
            } else if(value instanceof Character) {
                return (Character)value;
            }
            return null;
        }
    }

    static class ByteConverter implements Converter<Byte> {
        @Override
        public Byte convert(Object value) {
            // null or "" gives zero. Otherwise only String or Byte input converts; an Integer gives
            // null. An out-of-range string such as "200" throws NumberFormatException.
            if(value == null || (value instanceof String && ((String) value).length() == 0)) {
                return ZERO_BYTE;
            }
            if(value instanceof String) {
                return Byte.valueOf((String) value);
            } else if(value instanceof Byte) {
                return (Byte)value;
            }
            return null;
        }
    }

    static class BigDecimalConverter implements Converter<BigDecimal> {
        @Override
        public BigDecimal convert(Object value) {
            // null gives zero. Float and Double go through their shortest decimal string, so 0.1f
            // becomes 0.1 rather than its longer exact binary value; other Numbers go through
            // doubleValue, and text goes to the String constructor, which throws
            // NumberFormatException on non-numeric input.
            if(value == null) {
                return ZERO_BIGDECIMAL;
            }
            if(value instanceof BigDecimal) {
                return (BigDecimal)value;
            }
            if(value instanceof Number) {
                if(value instanceof Float) {
                    return new BigDecimal(Float.toString((Float) value));
                }
                if(value instanceof Double) {
                    return new BigDecimal(Double.toString((double) value));
                }
                return BigDecimal.valueOf(((Number) value).doubleValue());
            }
            return new BigDecimal(String.valueOf(value));
        }
    }

    public static class DateConverter implements Converter<Date> {

        /**
         * SimpleDateFormat keeps mutable state, so each thread gets its own instance of each
         * pattern.
         */
        private static final ThreadLocal<SimpleDateFormat> datetime = ThreadLocal.withInitial(() -> DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss"));

        private static final ThreadLocal<SimpleDateFormat> date = ThreadLocal.withInitial(() -> DateUtil.getDateFormat("yyyy-MM-dd"));

        private static final ThreadLocal<SimpleDateFormat> time = ThreadLocal.withInitial(() -> DateUtil.getDateFormat("HH:mm:ss"));

        @Override
        public Date convert(Object value) {
            if(value == null) {
                return null;
            }
            if(value instanceof Date) {
                return (Date)value;
            }
            // Numbers, and below all-digit strings, are read as milliseconds since the epoch, so 0
            // or "0" gives the epoch itself.
            if(value instanceof Number) {
                return new Date(((Number)value).longValue());
            }
            String s = String.valueOf(value).trim();
            // Blank text gives null rather than an error.
            if(s.length() == 0) {
                return null;
            }
            if(s.matches("\\d+")) {
                return new Date(Long.parseLong(s));
            }
            try {
                // Dots become dashes first, so yyyy.MM.dd text parses with the dash patterns; text
                // fitting no pattern ends in IllegalArgumentException carrying the rewritten
                // string.
                s = s.replace('.', '-');
                // A space selects yyyy-MM-dd HH:mm:ss, otherwise a colon selects
                // HH:mm:ss, and anything else falls to yyyy-MM-dd.
                if(s.indexOf(' ') != -1) {
                    return datetime.get().parse(s);
                }
                if(s.indexOf(':') != -1) {
                    // With only a time in the text, the date part comes from the formatter's
                    // defaults rather than from today.
                    return time.get().parse(s);
                }
                return date.get().parse(s);
            } catch(ParseException e) {
                throw new IllegalArgumentException("Date format error: " + s, e);
            }
        }
    }

    /**
     * Reuses the parent's parsing and rewraps any other Date as java.sql.Date with the same
     * milliseconds; null results pass through.
     */
    public static class SQLDateConverter extends DateConverter {
        @Override
        public Date convert(Object value) {
            Date ret = super.convert(value);
            if(value != null && ret != null && !(ret instanceof java.sql.Date)) {
                return new java.sql.Date(ret.getTime());
            }
            return ret;
        }
    }

    /**
     * Same steps as SQLDateConverter, producing java.sql.Time.
     */
    public static class SQLTimeConverter extends DateConverter {
        @Override
        public Date convert(Object value) {
            Date ret = super.convert(value);
            if(value != null && ret != null && !(ret instanceof java.sql.Time)) {
                return new java.sql.Time(ret.getTime());
            }
            return ret;
        }
    }

    /**
     * Same steps as SQLDateConverter, producing java.sql.Timestamp.
     */
    public static class SQLTimestampConverter extends DateConverter {
        @Override
        public Date convert(Object value) {
            Date ret = super.convert(value);
            if(value != null && ret != null && !(ret instanceof java.sql.Timestamp)) {
                return new java.sql.Timestamp(ret.getTime());
            }
            return ret;
        }
    }
}
