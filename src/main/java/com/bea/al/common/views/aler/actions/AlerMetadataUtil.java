/*
 * Keeps per-host submission records for one workspace project in an XML file under the project's
 * .settings folder, with one aler-properties element per host holding model name, version, uuid
 * and host attributes. The constructor creates the file and its folder when they are absent;
 * otherwise it reads the file and turns each element, found by plain string search, into an
 * AlerSubmissionMetadata entry in an in-memory list. Lookups match on host and fall back to the
 * default connection URL from AlerPreferences. An update replaces or appends the entry for its
 * host, rewrites the whole file from the list, and then refreshes the folder so the workspace sees
 * the change.
 */
package com.bea.al.common.views.aler.actions;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class AlerMetadataUtil
{
    //
    //
    //  Member data
    //
    //

    private static final String NEW_LINE = System.getProperty("line.separator");

    /**
     * The path is relative to the project root, and both the constructor and getAlerUuid resolve
     * it with IProject.getFile.
     */
    private static final String ALER_METADATA_FILE = ".settings/aler.xml";
    private static final String ALER_METADATA_ELEMENT_NAME = "aler-properties";
    private static final String ALER_METADATA_ATTRIBUTE_MODEL_NAME = "model-name";
    private static final String ALER_METADATA_ATTRIBUTE_VERSION_NAME = "model-version";
    private static final String ALER_METADATA_ATTRIBUTE_UUID_NAME = "uuid";
    private static final String ALER_METADATA_ATTRIBUTE_HOST_NAME = "aler-host";

    private static final String XML_START_DOC = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    /**
     * Used to find the end of each element when reading and to close each element when writing, so
     * reading only recognizes elements closed the way writeEndElement closes them.
     */
    private static final String END_METADATA_ELEMENT_NAME = "</" + ALER_METADATA_ELEMENT_NAME + ">";

    private IFile _metadataFile;
    /**
     * Entries are in file order after loading, and new hosts are appended at the end;
     * persistAllSubmissionInfo writes this whole list, so it is the single source for the file's
     * contents.
     */
    private List<AlerSubmissionMetadata> _submissionInfo = new ArrayList<AlerSubmissionMetadata>();

    //
    //
    //  Constructor
    //
    //

    /**
     * Creates helper object to access .settings/aler.xml file for the given project
     */
    public AlerMetadataUtil(IProject project)
    {
        // A null project fails here, before any workspace call is made.
        if (project == null)
        {
            throw new IllegalArgumentException("project cannot be null");
        }
        try
        {
            _metadataFile = project.getFile(ALER_METADATA_FILE);
            if (!_metadataFile.exists())
            {
                // The cast holds because the metadata path has a folder segment, so the file's
                // parent is a folder and not the project itself.
                IFolder parent = (IFolder) _metadataFile.getParent();
                if (!parent.exists())
                {
                    parent.create(true, true, null);
                }
                // The new file is empty, so a fresh instance starts with an empty list, and the
                // exists checks in the update methods pass from now on.
                _metadataFile.create(new ByteArrayInputStream(new byte[0]), true, null);
            }
            else
            {
                loadSubmissionInfo();
            }
        }
        catch (CoreException ce)
        {
            // A CoreException is only logged; if the file was never created, the update methods
            // later find it missing and write nothing.
            LoggingService.logException(AlCommonPlugin.getDefault(), ce);
        }
    }

    /**
     * Returns null without creating the file when it is absent. Otherwise it returns the uuid
     * stored for the default connection's host, which is null when that host has no entry, because
     * getAlerMetadata then hands back a new record.
     */
    public static String getAlerUuid(IProject wsProject)
    {
        IFile file = wsProject.getFile(ALER_METADATA_FILE);
        if (file.exists())
        {
            // Because the file exists, this constructor call only loads it and takes no create
            // branch.
            AlerMetadataUtil util = new AlerMetadataUtil(wsProject);
            AlerSubmissionMetadata data = util.getAlerMetadata();
            return data.getUuid();
        }
        return null;

    }

    //
    //
    //  Public methods
    //
    //

    /**
     * Load projects ALER metadata file.
     */
    private void loadSubmissionInfo()
    {
        assert (_metadataFile.exists());
		FileReader reader = null;
        try
        {
            // Reads through the file system location as UTF-8, the charset the file declares and
            // is written in.
            File f = _metadataFile.getLocation().toFile();
            // The file is read one character at a time into the buffer, and parsing starts only
            // once the whole text is in memory.
            StringBuffer buf = new StringBuffer();
			reader = new FileReader(f, StandardCharsets.UTF_8);
			int singleChar;
			while ((singleChar = reader.read()) != -1)
			{
				buf.append((char) singleChar);
			}
            String metadataContents = buf.toString();
            int fromIndex = 0;
            int startElementIndex = -1;
            // Each pass looks for the element name at or after fromIndex and then for the next
            // closing tag. For example, with two elements in the file, fromIndex moves past the
            // first closing tag, so the next search lands on the second element's opening name and
            // not on the name inside the closing tag it just passed.
            while ((startElementIndex =
                    metadataContents.indexOf(ALER_METADATA_ELEMENT_NAME, fromIndex)) != -1)
            {
                int endElementIndex =
                    metadataContents.indexOf(END_METADATA_ELEMENT_NAME, startElementIndex);
                assert (endElementIndex != -1);
                // An element with no closing tag, as after an interrupted write, ends the reading.
                if (endElementIndex == -1)
                {
                    break;
                }
                
                // The substring starts at the element name, without the leading '<', and ends
                // after the closing tag; getAttrValue only needs the attribute text inside it.
                AlerSubmissionMetadata am =
                    new AlerSubmissionMetadata(metadataContents.substring(startElementIndex,
                        endElementIndex + END_METADATA_ELEMENT_NAME.length()));
                fromIndex = endElementIndex + END_METADATA_ELEMENT_NAME.length();
                _submissionInfo.add(am);
            }
        }
        catch (IOException iox)
        {
            // A read failure is logged and leaves the list empty, because entries are added only
            // after the whole file has been read.
            LoggingService.logException("com.bea.al.common", iox);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException iox)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Answers the ALER related metadata about the model, if any
     */
    public AlerSubmissionMetadata getAlerMetadata()
    {
        // Delegates with a null host, so the record for the default connection URL is returned.
        return getAlerMetadata(null);
    }
    
    /**
     * Answers the ALER related metadata about the given host about the given model.
     * If host is null, the information will be searched for the current default configuration.
     */
    public AlerSubmissionMetadata getAlerMetadata(String host)
    {
        // Both a null and an empty host fall back to the default connection URL, and matching is
        // by exact string equality.
        if (StringUtil.isEmpty(host))
        {
            host = AlerPreferences.get().getConnectionConfiguration().getUrl();
        }
        assert (!StringUtil.isEmpty(host));
        
        for (AlerSubmissionMetadata asm : _submissionInfo)
        {
            if (host.equals(asm.getHost()))
            {
                return asm;
            }
        }
        // No metadata for the host found yet
        AlerSubmissionMetadata asm = new AlerSubmissionMetadata();
        asm.setHost(host);
        return asm;
    }

    /**
     * A record without a host is keyed to the default connection URL before the merge, so every
     * stored entry has a host that lookups can match.
     */
    private void updatePersistentStore(AlerSubmissionMetadata am)
    {
        if (_metadataFile == null || !_metadataFile.exists())
        {
            return;
        }

        assert (am != null);
        if (StringUtil.isEmpty(am.getHost()))
        {
            am.setHost(AlerPreferences.get().getConnectionConfiguration().getUrl());
        }

        updateLocalList(am);
        persistAllSubmissionInfo();
    }

    private void updateLocalList(AlerSubmissionMetadata asm)
    {
        assert (asm != null);

        String host = asm.getHost();
        assert (host != null);

        // Only the first entry with the same host is replaced, and it is replaced by the given
        // object. A record with a new host is appended instead.
        int matchIndex = -1;
        for (int i = 0; i < _submissionInfo.size(); i++)
        {
            AlerSubmissionMetadata curAsm = _submissionInfo.get(i);
            if (host.equals(curAsm.getHost()))
            {
                matchIndex = i;
                break;
            }
        }

        if (matchIndex == -1)
        {
            _submissionInfo.add(asm);
        }
        else
        {
            _submissionInfo.set(matchIndex, asm);
        }
    }

    /**
     * Writes all submission entries to the metadata file and refreshes its folder.
     */
    private void persistAllSubmissionInfo()
    {
        FileOutputStream fos = null;
        try
        {
            // FileOutputStream truncates the file, so afterwards it holds exactly the current
            // list. The write goes through java.io and not the workspace API, which is why the
            // folder is refreshed at the end.
            fos = new FileOutputStream(_metadataFile.getLocation().toFile());
            writeXMLStartDocument(fos);

            // Each entry becomes one line such as <aler-properties model-name="m" aler-host="h"
            // ></aler-properties>, written after the XML declaration line.
            for (AlerSubmissionMetadata asm : _submissionInfo)
            {
                writeAlerMetadata(fos, asm);
                fos.write(NEW_LINE.getBytes());
            }

            fos.write(NEW_LINE.getBytes());
        }
        catch (IOException iox)
        {
            LoggingService.logException("com.bea.al.common", iox);
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException iox)
                {
                    // ignore
                }
            }

            // The refresh is in finally, so it runs even when the write failed part way through.
            IContainer cont = _metadataFile.getParent();
            try
            {
                cont.refreshLocal(IResource.DEPTH_INFINITE, null);
            }
            catch (CoreException ce)
            {
                LoggingService.logException(AlCommonPlugin.getDefault(), ce);
            }
        }
    }

    private void writeXMLStartDocument(FileOutputStream fos) throws IOException
    {
        fos.write(XML_START_DOC.getBytes());
        fos.write(NEW_LINE.getBytes());
    }

    private void writeAlerMetadata(FileOutputStream fos, AlerSubmissionMetadata asm)
        throws IOException
    {
        assert (asm != null);
        
        writeStartElement(fos, ALER_METADATA_ELEMENT_NAME);
        // Null fields are left out of the element, and getAttrValue then returns null for them on
        // reload, so a null field reads back as null. The default empty model name is written as
        // model-name="".
        if (asm.getModelName() != null)
        {
            writeAttribute(fos, ALER_METADATA_ATTRIBUTE_MODEL_NAME, asm.getModelName());
        }
        if (asm.getModelVersion() != null)
        {
            writeAttribute(fos, ALER_METADATA_ATTRIBUTE_VERSION_NAME, asm.getModelVersion());
        }
        if (asm.getUuid() != null)
        {
            writeAttribute(fos, ALER_METADATA_ATTRIBUTE_UUID_NAME, asm.getUuid());
        }
        if (asm.getHost() != null)
        {
            writeAttribute(fos, ALER_METADATA_ATTRIBUTE_HOST_NAME, asm.getHost());
        }
        fos.write('>');
        writeEndElement(fos);
    }

    private void writeStartElement(FileOutputStream fos, String element) throws IOException
    {
        fos.write('<');
        fos.write(element.getBytes());
        // The trailing space separates the element name from the first attribute, and each
        // attribute ends with a space too. This gives every attribute the leading space that
        // getAttrValue searches for.
        fos.write(' ');
    }

    private void writeAttribute(FileOutputStream fos, String attrName, String attrValue)
        throws IOException
    {
        assert (attrName != null);
        assert (attrValue != null);
        
        fos.write(attrName.getBytes());
        fos.write('=');
        fos.write('"');
        // Quotes and ampersands are escaped, so a value cannot end the attribute early.
        fos.write(attrValue.replace("&", "&amp;").replace("\"", "&quot;").getBytes(StandardCharsets.UTF_8));
        fos.write('"');
        fos.write(' ');
    }

    private void writeEndElement(FileOutputStream fos) throws IOException
    {
        fos.write(END_METADATA_ELEMENT_NAME.getBytes());
    }

    /**
     * Stores the record as the entry for its host and rewrites the file. It does nothing when the
     * file was never created or no longer exists.
     */
    public void updateAlerSubmissionInfo(AlerSubmissionMetadata am)
    {
        assert (am != null);
        if (_metadataFile == null || !_metadataFile.exists())
        {
            return;
        }
        
        updatePersistentStore(am);
    }

    //
    //
    //  Helper classes
    //
    //

    /**
     * Represents the submission information about one model to aler
     */
    public static class AlerSubmissionMetadata
    {
        /**
         * The model name starts as an empty string while the other fields start as null; loading
         * overwrites it with null when the attribute is missing.
         */
        private String _modelName = "";
        private String _modelVersion;
        private String _uuid;
        private String _host;

        public AlerSubmissionMetadata()
        {
        }
        
        public AlerSubmissionMetadata(String elementContents)
        {
            assert (elementContents != null);
            setValuesFromElement(elementContents);
        }

        private void setValuesFromElement(String elementContents)
        {
            setModelName(getAttrValue(elementContents, ALER_METADATA_ATTRIBUTE_MODEL_NAME));
            setModelVersion(getAttrValue(elementContents, ALER_METADATA_ATTRIBUTE_VERSION_NAME));
            setUuid(getAttrValue(elementContents, ALER_METADATA_ATTRIBUTE_UUID_NAME));
            setHost(getAttrValue(elementContents, ALER_METADATA_ATTRIBUTE_HOST_NAME));
        }

        /**
         * Answers the quoted value following the given attribute name, or null if none is found.
         */
        private String getAttrValue(String elementContents, String attr)
        {
            // Takes the first occurrence of the attribute (space, name, '=') in the element text,
            // then the text between the next two quotes, unescaped. Example: in model-name="a"
            // model-version="2", model-version gives "2", and "" gives an empty string.
            int attrIndex = elementContents.indexOf(" " + attr + "=");
            if (attrIndex == -1)
            {
                return null;
            }

            // attrIndex points at the leading space, so searching from attrIndex plus the name
            // length starts inside the name and finds the value's opening quote.
            int firstQuoteIndex = elementContents.indexOf('"', attrIndex + attr.length());
            if (firstQuoteIndex == -1)
            {
                return null;
            }

            int lastQuoteIndex = elementContents.indexOf('"', firstQuoteIndex + 1);
            if (lastQuoteIndex == -1)
            {
                return null;
            }

            // The unescaping runs in the reverse order of writeAttribute's escaping. For example,
            // a stored &amp;quot; contains no &quot;, so the first replace leaves it as it is, and
            // the second turns it back into the literal text &quot;.
            return elementContents.substring(firstQuoteIndex + 1, lastQuoteIndex).replace("&quot;", "\"").replace("&amp;", "&");
        }

        public String getModelName()
        {
            return _modelName;
        }

        public void setModelName(String name)
        {
            _modelName = name;
        }

        public String getModelVersion()
        {
            return _modelVersion;
        }

        public void setModelVersion(String version)
        {
            _modelVersion = version;
        }

        public String getUuid()
        {
            return _uuid;
        }

        public void setUuid(String uuid)
        {
            _uuid = uuid;
        }

        public String getHost()
        {
            return _host;
        }

        public void setHost(String host)
        {
            _host = host;
        }
    }
}
