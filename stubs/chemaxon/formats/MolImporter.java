// Stand-in for the outside structure toolkit; the chemistry is done by CDK.
package chemaxon.formats;

import chemaxon.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Reads molecules from text: SMILES, one per line, or MDL molfile / SD text, one per record.
 */
public class MolImporter {

    private final List<String> records = new ArrayList<>();
    private final boolean mdl;
    private int next;

    /**
     * Takes in the whole stream; the records are parsed one by one by {@link #read()}.
     */
    public MolImporter(InputStream in) throws MolFormatException {
        String text;
        try {
            text = new String(in.readAllBytes());
        } catch (IOException e) {
            throw new MolFormatException("Cannot read the structure text", e);
        }
        // Only SMILES and MDL molfile or SD text are recognised here, unlike the real importer,
        // which detects many more formats.
        mdl = text.lines().anyMatch(line -> line.strip().equals("M  END"));
        StringBuilder record = new StringBuilder();
        for (String line : text.split("\r?\n", -1)) {
            if (!mdl) {
                addRecord(line.strip());
            } else if (line.strip().equals("$$$$")) {
                addRecord(record.toString());
                record.setLength(0);
            } else {
                record.append(line).append('\n');
            }
        }
        addRecord(record.toString());
    }

    private void addRecord(String record) {
        if (!record.isBlank()) {
            records.add(record);
        }
    }

    /**
     * The next molecule, or null when there are no more.
     *
     * @throws MolFormatException if the record is not valid structure text
     */
    public Molecule read() throws IOException {
        if (next >= records.size()) {
            return null;
        }
        String record = records.get(next++);
        try {
            IAtomContainer container;
            if (mdl) {
                try (MDLV2000Reader reader = new MDLV2000Reader(new StringReader(record))) {
                    container = reader.read(SilentChemObjectBuilder.getInstance().newAtomContainer());
                }
            } else {
                container = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(record);
            }
            return new Molecule(container);
        } catch (Exception e) {
            throw new MolFormatException("Bad structure text: " + record, e);
        }
    }

    /**
     * Reads the first molecule of the text.
     *
     * @throws MolFormatException if the text holds no valid structure
     */
    public static Molecule importMol(String text) throws IOException {
        Molecule m = new MolImporter(new ByteArrayInputStream(text.getBytes())).read();
        if (m == null) {
            throw new MolFormatException("No structure in the text");
        }
        return m;
    }
}
