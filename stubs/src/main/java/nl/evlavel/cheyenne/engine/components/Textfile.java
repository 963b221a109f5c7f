// Stand-in for the engine's Textfile component (the engine cannot be had): reads a text file of
// the folder the setting TEXTFILE_FOLDER names into a result set (one row, column CONTENT), or
// saves the data given after start() when the action is "save". Without a file name the data
// holds the name, a space and the text.
package nl.evlavel.cheyenne.engine.components;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.evlavel.cheyenne.engine.Context;

public class Textfile
{
    private final Context context;
    private String id;
    private String filename;
    private String action;
    private String data;

    public Textfile(Context context)
    {
        this.context = context;
    }

    public Textfile setId(String id)
    {
        this.id = id;
        return this;
    }

    public Textfile setFilename(String filename)
    {
        this.filename = filename;
        return this;
    }

    public Textfile setAction(String action)
    {
        this.action = action;
        return this;
    }

    public Textfile setData(String data)
    {
        this.data = data;
        return this;
    }

    public Textfile start()
    {
        return this;
    }

    public Textfile finish()
    {
        String name = filename;
        String text = data;
        if (name == null && data != null)
        {
            // no file name: the data is the key, then one space and the text to save
            int space = data.indexOf(' ');
            name = space < 0 ? data : data.substring(0, space);
            text = space < 0 ? "" : data.substring(space + 1);
        }
        Path folder = Path.of(Context.setting("TEXTFILE_FOLDER")).toAbsolutePath().normalize();
        Path file = folder.resolve(name).normalize();
        if (!file.startsWith(folder)) throw new IllegalArgumentException("Not a file of the text folder: " + filename);
        try
        {
            if ("save".equalsIgnoreCase(action))
            {
                Files.createDirectories(folder);
                Files.writeString(file, text == null ? "" : text, StandardCharsets.UTF_8);
            }
            else
            {
                List<Map<String, String>> rows = new ArrayList<>();
                String content = Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
                rows.add(Map.of("CONTENT", content));
                if (id != null) context.putSet(id, rows);
                context.set("CONTENT", content, null);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return this;
    }
}
