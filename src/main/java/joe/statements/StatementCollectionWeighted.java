package joe.statements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The statements of a base collection, weighted by a weight stream: pairs of lines, a signature
 * (MethodOrCtorSignature.asString()) and then its integer weight. Statements the stream does not
 * name weigh 1, so that calls which make receivers stay reachable.
 */
public class StatementCollectionWeighted extends StatementCollection {

    private final Map<String, Integer> weights = new HashMap<String, Integer>();

    public StatementCollectionWeighted(StatementCollection base, InputStream weightStream) {
        super(base);
        // Reads with the platform charset and leaves the stream open for the caller to close.
        BufferedReader reader = new BufferedReader(new InputStreamReader(weightStream));
        try {
            String signature;
            while ((signature = reader.readLine()) != null) {
                // Blank lines are skipped only where a signature is expected. The weight must be
                // the very next line.
                if (signature.trim().length() == 0) continue;
                String weight = reader.readLine();
                if (weight == null)
                    throw new IllegalArgumentException("No weight after " + signature);
                // A non-integer weight throws NumberFormatException. A repeated signature keeps
                // its last weight.
                weights.put(signature.trim(), Integer.valueOf(weight.trim()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can't read method weights", e);
        }
    }

    @Override
    protected int getWeight(Statement s) {
        Integer weight = weights.get(s.toString());
        return weight == null ? 1 : weight.intValue();
    }
}
