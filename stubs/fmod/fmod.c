/* A stand-in for FMOD's native library, which can't be had here; the engine vcmain does not use it. */

/* Only export, so that libfmod.so is a valid shared library that Java can load. */
int FMOD_StubVersion(void)
{
    return 1;
}
