// Stand-in for net.neoforged.neoforge.attachment.AttachmentType, written from the mod's calls.
package net.neoforged.neoforge.attachment;

public class AttachmentType {
}
