/*
 * Declares the shared accessors of store content items and lets Jackson read them by type: the
 * JSON property "type" chooses HeaderContent, TextContent, LinkContent or ImageContent for
 * "header", "text", "link" or "image".
 */
package at.spar.hervis.hervissports.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonSubTypes({
        @JsonSubTypes.Type(value = HeaderContent.class, name = "header"),
        @JsonSubTypes.Type(value = TextContent.class, name = "text"),
        @JsonSubTypes.Type(value = LinkContent.class, name = "link"),
        @JsonSubTypes.Type(value = ImageContent.class, name = "image")
})
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
public interface Content {

    public String getDescription();

    public void setDescription(String description);

    public int getId();

    public String getLanguage();

	public String getName();
}
