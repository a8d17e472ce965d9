/*
 * Returns the previous session's result file as XML text in the result item. When the file does
 * not exist, nothing is added.
 */
package SyncClient.SyncCommandTypes;

import SyncClient.SyncCommand.SyncCommand;

import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class SCGetLastSessionState extends SyncCommand
    {
        public void Execute() throws Exception
        {	
            super.Execute();

            File sfile = new File(GlobalData.SessionResultFile);
            if (sfile.exists())
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Entity references are left unexpanded while the file is parsed.
                factory.setExpandEntityReferences(false);
                Document doc = factory.newDocumentBuilder().parse(GlobalData.SessionResultFile);

                // Serialize the parsed document back to XML text
                StringWriter writer = new StringWriter();
                // A default transformer copies the DOM unchanged and only turns it back into text.
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // The text goes inside the result item, where an XML declaration may not stand.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                transformer.transform(new DOMSource(doc), new StreamResult(writer));
                resultItem.CreateXmlResultData(writer.toString());
            }
        }
    }
