/*
 * Prints three sample results from library classes that run without a back end: a phenol structure
 * written as query text for two structure operators, the text of a row selection joined from two
 * parts, and the name and result of an A-and-not-B list operation on two integer lists.
 */
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFListOperation;
import com.im.df.api.ddl.DFListOperationType;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.SelectionDescription;

import java.util.Arrays;
import java.util.List;

/**
 * Shows library classes that need no back end.
 */
public class Example {

    public static void main(String[] args) {
        MarvinStructure phenol = new MarvinStructure("Oc1ccccc1");
        System.out.println("similarity query:   " + phenol.asSimpleText(Operators.STRUCTURE_SIMILARITY));
        System.out.println("substructure query: " + phenol.asSimpleText(Operators.STRUCTURE_SUBSTRUCTURE));

        SelectionDescription union = SelectionDescription.union(SelectionDescription.create(1, 3),
                SelectionDescription.create(Arrays.asList(5, 7)));
        System.out.println("selected rows:      " + union.toStringSimple(true));

        // The two lists share the values 3 and 4, so the printed result shows how the operation
        // treats shared elements.
        List<List<Integer>> lists = Arrays.asList(Arrays.asList(1, 2, 3, 4), Arrays.asList(3, 4, 5));
        // The list names are passed in the same order as the lists they name.
        System.out.println(DFListOperation.newListName(DFListOperationType.A_AND_NOT_B, Arrays.asList("Hits", "Tested"))
                + ": " + DFListOperation.operation(DFListOperationType.A_AND_NOT_B, lists));
    }
}
