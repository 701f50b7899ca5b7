import com.drasalio.font.Font;
import com.drasalio.parser.LatexParser;
import com.drasalio.parser.ParseException;

/**
 * Parses each argument and prints "input => tree", or "input => " and the parse error.
 */
public class ParseFormula {

    public static void main(String[] args) {
        for (String input : args) {
            try {
                System.out.println(input + " => " + new LatexParser(new Font()).parse(input));
            } catch (ParseException e) {
                // A parse error ends only this argument; the loop goes on with the next one.
                System.out.println(input + " => " + e.getMessage());
            }
        }
    }
}
