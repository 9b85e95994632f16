package dates;

import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.Locale;

public class DateParser {

    /** The date in the device's time zone, or null when the text does not match the pattern. */
    public static Date parse(String text, String pattern) {
        return DateHelper.parse(text, pattern, Locale.getDefault(), null);
    }
}
