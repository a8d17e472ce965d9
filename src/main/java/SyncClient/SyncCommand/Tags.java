/*
 * String constants naming the XML elements and attributes of sync command sets, their data
 * schemes, rows and instructions, and response sets. Two attributes share the value type: the
 * instruction type and the field type. They are kept apart only by the element they sit on.
 */
package SyncClient.SyncCommand;

public class Tags
{
    /**
     * Element and attributes that identify a single command.
     */
    public static final String CommandTag = "sc";
    public static final String CommandNameAttr = "cn";
    public static final String CommandTypeAttr = "ct";
    public static final String CommandIndexAttr = "ci";

    public static final String DataFormatAttr = "df";

    public static final String CommandSetTag = "cs";

    public static final String CommandDataTag = "d";

    /**
     * Three instruction lists: the pre-process, post-process and main process instructions.
     */
    public static final String PreProcessInstructionsTag = "i";
    public static final String PostProcessInstructionsTag = "t";
    public static final String ProcessInstructionsTag = "p";

    public static final String SkipErrorAttr = "skipErrors";
    public static final String SplitAttr = "split";
    public static final String InstuctionTypeAttr = "type";

    /**
     * Value of the instruction type attribute that marks an automatic instruction.
     */
    public static final String InstuctionTypeValue = "auto";

    /**
     * Data layout: a scheme of field elements, each with a name, a type and an optional null
     * marker, and a values section made of rows.
     */
    public static final String DataSchemeTag = "s";
    public static final String DataValuesSectionTag = "o";

    public static final String DataFieldTag = "f";
    public static final String FieldNameAttr = "name";
    public static final String FieldTypeAttr = "type";
    public static final String IsNullAttr = "IsNull";

    public static final String DataRowTag = "r";

    public static final String InstructionTextTag = "q";

    public static final String ObjectNameAttr = "on";
    public static final String ObjectTypeAttr = "ot";
    public static final String ObjectIdAttr = "id";

    /**
     * Response set element and its error code attribute.
     */
    public static final String ResponseSetTag = "rs";
    public static final String ErrorCodeAttr = "ec";

    public static final String NumberAttr = "number";

    public static final String ExceptionTag = "exceptionInfo";

    public static final String ApplicationPathAttr = "applicationPath"; //Path of an application
    public static final String AbsolutePathAttr = "absolutePath";
    public static final String RelativePathAttr = "relativePath";
    public static final String FileNameAttr = "fileName";
}
