// Stand-in for the client world: present while joined (the mod only checks it against null).
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
