// Stand-in for net.neoforged.neoforge.network.registration.PayloadRegistrar, written from the mod's calls.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
