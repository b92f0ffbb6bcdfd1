/*
 * Receives remote calls for SessionBackupServer and runs the matching method. dispatch first
 * settles which operation is meant, from its index or from a method hash. It then reads that
 * method's arguments from the call's input stream in their declared order and releases the stream.
 * Only then does it invoke the server and open the result stream, writing a value only for get.
 * Read failures become UnmarshalException and write failures become MarshalException.
 */
package obvetor.cluster;

public final class SessionBackupServer_Skel implements java.rmi.server.Skeleton {

    /**
     * The order here fixes each operation's index (delete 0, exitServer 1, get 2, put 3), and the
     * switch in dispatch uses the same numbering.
     */
    private static final java.rmi.server.Operation[] operations = {new java.rmi.server.Operation("void delete(java.lang.String)"), new java.rmi.server.Operation("void exitServer()"), new java.rmi.server.Operation("obvetor.cluster.SessionBytes get(java.lang.String, int)"), new java.rmi.server.Operation("void put(java.lang.String, int, obvetor.cluster.SessionBytes, long)")};

    /**
     * Compared against the caller's hash when the call selects its method by index.
     */
    private static final long interfaceHash = 351889763142712745L;

    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
            throws java.lang.Exception {
        // A negative opnum means the caller names the method by hash, so each known hash is turned
        // into that method's index, and any other hash is rejected.
        if (opnum < 0) {
            if (hash == -5341333926771897608L) {
                opnum = 0;
            } else if (hash == -8731679621382173360L) {
                opnum = 1;
            } else if (hash == -4732367764578953981L) {
                opnum = 2;
            } else if (hash == -8518542128331802582L) {
                opnum = 3;
            } else {
                throw new java.rmi.UnmarshalException("invalid method hash");
            }
        } else {
            // With an index, a differing interface hash means the two sides disagree on the method
            // list, so the call is refused.
            if (hash != 351889763142712745L)
                throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
        }

        // Throws ClassCastException if obj is not a SessionBackupServer.
        SessionBackupServer server = (SessionBackupServer) obj;
        switch (opnum) {
            case 0: {
                String $param_String_1;
                try {
                    java.io.ObjectInput in = call.getInputStream();
                    $param_String_1 = (String) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } catch (java.lang.ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    // Releasing in finally frees the input stream whether or not the arguments
                    // could be read, and before the server method runs.
                    call.releaseInputStream();
                }
                server.delete($param_String_1);
                try {
                    // Opening the result stream with true marks a normal return; a void method
                    // writes nothing after it.
                    call.getResultStream(true);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }

            case 1: {
                // exitServer takes no arguments, so the input stream is released at once.
                call.releaseInputStream();
                // exitServer ends the process through System.exit, so the lines after it are not
                // reached.
                server.exitServer();
                try {
                    call.getResultStream(true);
                } catch (java.io.IOException ioe) {
                    throw new java.rmi.MarshalException("error marshalling return", ioe);
                }
                break;
            }

            case 2: {
                String $param_String_1;
                int $param_int_2;
                try {
                    java.io.ObjectInput in = call.getInputStream();
                    $param_String_1 = (String) in.readObject();
                    // The reads must follow the caller's write order: the String, then the int.
                    $param_int_2 = in.readInt();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } catch (java.lang.ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                SessionBytes $result = server.get($param_String_1, $param_int_2);
                try {
                    java.io.ObjectOutput out = call.getResultStream(true);
                    // $result is null when get finds no entry or only an older generation, and
                    // writeObject sends that null.
                    out.writeObject($result);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }

            case 3: {
                String $param_String_1;
                int $param_int_2;
                SessionBytes $param_SessionBytes_3;
                long $param_long_4;
                try {
                    java.io.ObjectInput in = call.getInputStream();
                    $param_String_1 = (String) in.readObject();
                    $param_int_2 = in.readInt();
                    // SessionBytes reads itself through its own readObject, first the length, then
                    // that many bytes.
                    $param_SessionBytes_3 = (SessionBytes) in.readObject();
                    $param_long_4 = in.readLong();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } catch (java.lang.ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                server.put($param_String_1, $param_int_2, $param_SessionBytes_3, $param_long_4);
                try {
                    call.getResultStream(true);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }

            default:
                // Any index outside 0 to 3 lands here.
                throw new java.rmi.UnmarshalException("invalid method number");
        }

    }

    public java.rmi.server.Operation[] getOperations() {
        // A clone is returned, so callers cannot reorder the shared array that dispatch's
        // numbering depends on.
        return (java.rmi.server.Operation[]) operations.clone();

    }

}
